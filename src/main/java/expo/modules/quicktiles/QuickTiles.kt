package expo.modules.quicktiles

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.TileService

/** Shared plumbing behind the Quick Settings tiles: the add/remove state (persisted) and the
 *  live listener set the foreground app registers to refresh the in-app tile cards. */
object QuickTiles {

    private const val PREFS = "dtutils_quick_tiles"

    /**
     * Every listener callback and tile refresh runs on this main-thread handler, so listeners
     * never need their own locking.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronizing on the set itself; notifyChanged iterates a copy so a listener may
     * remove itself mid-dispatch.
     */
    private val listeners = mutableSetOf<(TilesState) -> Unit>()

    /** The tile whose icon was long-pressed. Set by [TileLongPressActivity] before it brings the
     *  app up, then taken (and cleared) once by [takeLongPressed]. */
    @Volatile private var longPressed: String? = null

    fun setLongPressed(id: String?) { longPressed = id }

    /**
     * Read-then-clear: a second call returns null until the next long-press. The two steps are not
     * atomic, so two racing takers could both see the id.
     */
    fun takeLongPressed(): String? = longPressed.also { longPressed = null }

    /** Current state of all the tiles, for the in-app cards. */
    fun state(context: Context): TilesState = TilesState(
        privateDns = PrivateDns.state(context),
        touchLock = TouchLock.state(context),
        boost = VolumeBoost.state(context),
        netflix = NetflixCut.state(context),
        earbudClean = EarbudClean.state(context),
        silent = SilentMode.state(context),
        // Which tiles are recorded as added to the panel, by id.
        added = QuickTile.entries.associate { it.id to isTileAdded(context, it) },
    )

    /** Whether [tile] is recorded as added to Quick Settings. */
    fun isTileAdded(context: Context, tile: QuickTile): Boolean =
        prefs(context).getBoolean(tile.id, false)

    fun setTileAdded(context: Context, tile: QuickTile, added: Boolean) {
        val app = context.applicationContext
        // Skips the write and the broadcast when nothing changes, so repeated add/remove callbacks
        // do not trigger a refresh storm.
        if (isTileAdded(app, tile) == added) return
        prefs(app).edit().putBoolean(tile.id, added).apply()
        notifyChanged(app)
    }

    /** Register a live listener for the in-app cards; kicks off observers so transitions that
     *  didn't go through the tiles still get pushed. */
    fun addListener(context: Context, listener: (TilesState) -> Unit) {
        // Each observe call registers only once, so adding many listeners costs nothing extra.
        PrivateDns.observe(context)
        EarbudClean.observe(context)
        SilentMode.observe(context)
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: (TilesState) -> Unit): Boolean =
        synchronized(listeners) { listeners.remove(listener) }

    /** Push the new state to any live in-app card and ask every tile to re-render. Call after any
     *  mutation from the tile, the app, or a receiver. */
    fun notifyChanged(context: Context) {
        // The application context is captured because the posted block may outlive a short-lived
        // service or activity context.
        val app = context.applicationContext
        onMain {
            val s = state(app)
            // A snapshot is taken under the lock and listeners are called outside it, so a slow
            // listener never blocks add or remove.
            synchronized(listeners) { listeners.toList() }.forEach { it(s) }
            // Ask each tile service to listen again so it re-reads its state.
            QuickTile.entries.forEach { tile ->
                TileService.requestListeningState(app, ComponentName(app, tile.service))
            }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Runs [block] on the main thread: inline when already there, otherwise posted to the main
     *  looper. */
    internal fun onMain(block: () -> Unit) {
        // Running inline on the main thread keeps the state synchronous for callers already there;
        // other threads are deferred to the looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
