package expo.modules.screendim

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.service.quicksettings.TileService
import androidx.core.content.edit
import expo.modules.quicktiles.QuickTiles

/** Extra dim: while on, [DimAccessibilityService] lays black over the whole screen with the level
 *  as its opacity. Every change is pushed to the listeners, the layer and the tile. */
object Dimmer {
    private const val PREFS = "dtutils_screen_dim"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LEVEL = "level"
    private const val KEY_TILE = "tileAdded"
    internal const val KEY_ENDS = "timerEndsAt"
    internal const val KEY_SCHEDULE = "schedule"
    internal const val KEY_START = "startMinutes"
    internal const val KEY_END = "endMinutes"

    /** Guarded by the set itself; a push calls a copy, so a listener may remove itself. */
    private val listeners = mutableSetOf<(DimState) -> Unit>()

    /** Ready while the system has the accessibility service connected. */
    private val ready get() = DimAccessibilityService.connected != null

    fun state(context: Context): DimState {
        val p = prefs(context)
        return DimState(
            enabled = p.getBoolean(KEY_ENABLED, false),
            level = p.getFloat(KEY_LEVEL, 0.5f),
            ready = ready,
            timerEndsAt = p.getLong(KEY_ENDS, 0),
            scheduleEnabled = p.getBoolean(KEY_SCHEDULE, false),
            startMinutes = p.getInt(KEY_START, 22 * 60),
            endMinutes = p.getInt(KEY_END, 7 * 60),
            exactAlarmsAllowed = DimSchedule.exactAllowed(context),
            tileAdded = p.getBoolean(KEY_TILE, false),
        )
    }

    /** The system's accessibility settings, where the service is switched on. */
    fun accessibilitySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun switchByHand(context: Context, enable: Boolean): Boolean = switch(context, enable)

    /** Stores [on] with the timer's end ([endsAt], 0 for none); switching on while not ready
     *  returns false and changes nothing. */
    internal fun switch(context: Context, on: Boolean, endsAt: Long = 0): Boolean {
        if (on && !ready) return false
        prefs(context).edit { putBoolean(KEY_ENABLED, on); putLong(KEY_ENDS, endsAt) }
        notifyChanged(context)
        return true
    }

    /** The layer's opacity, 0..1; anything else returns false and stores nothing. */
    fun setLevel(context: Context, level: Float): Boolean {
        if (level !in 0f..1f) return false
        prefs(context).edit { putFloat(KEY_LEVEL, level) }
        notifyChanged(context)
        return true
    }

    fun setTileAdded(context: Context, added: Boolean) {
        prefs(context).edit { putBoolean(KEY_TILE, added) }
        notifyChanged(context)
    }

    /** Applies the schedule, sets its next alarm again and pushes the state. */
    fun refresh(context: Context) {
        DimSchedule.apply(context)
        notifyChanged(context)
    }

    fun addListener(listener: (DimState) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: (DimState) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /** Pushes the state to the listeners, the layer and the tile, on the main thread. */
    internal fun notifyChanged(context: Context) {
        val app = context.applicationContext
        QuickTiles.onMain {
            val s = state(app)
            synchronized(listeners) { listeners.toList() }.forEach { it(s) }
            DimAccessibilityService.connected?.show(s)
            TileService.requestListeningState(app, ComponentName(app, DimTileService::class.java))
        }
    }

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
