package expo.modules.quicktiles

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

/**
 * The Silent-mode control behind the Silent tile: the ringer mode (Sound · Vibrate · Silent).
 *
 * One tap cycles a configurable set of modes. Entering or leaving **Silent** needs the app's
 * notification-policy access; Sound ↔ Vibrate needs nothing.
 *
 * Modes are plain strings ("sound" / "vibrate" / "silent" only).
 */
object SilentMode {

    /** Ringer modes mapped to plain strings. */
    const val SOUND = "sound"
    const val VIBRATE = "vibrate"
    const val SILENT = "silent"

    /** Every mode the engine can land on. A stored cycle may hold any subset (≥ 2 of these). */
    val MODES = listOf(SOUND, VIBRATE, SILENT)

    private const val PREFS = "dtutils_silent"
    private const val KEY_CYCLE = "cycle"

    /** Last ringing mode (sound or vibrate) left behind; the ringing step of the default cycle
     *  while the ringer is in Silent. */
    private const val KEY_LAST_MODE = "last_mode"

    /** The current ringer mode. */
    fun mode(context: Context): String =
        when (audio(context).ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> SILENT // Android "Silent"
            AudioManager.RINGER_MODE_VIBRATE -> VIBRATE // Android "Vibrate"
            else -> SOUND // Android "Sound" (the normal, sounding mode)
        }

    /** The app can put the ringer in or out of Silent: notification-policy access granted. */
    fun canChange(context: Context): Boolean =
        notifications(context).isNotificationPolicyAccessGranted

    fun state(context: Context): SilentState =
        SilentState(mode(context), canChange(context), cycle(context))

    /** The system screen where the notification-policy grant lives. */
    fun accessSettingsIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Moving into or out of Silent needs notification-policy access. */
    fun needsAccess(context: Context, mode: String): Boolean =
        (mode == SILENT || mode(context) == SILENT) && !canChange(context)

    /** Applies [mode] (a mode in [MODES]). Returns true if it is now the ringer mode; false for an
     *  unknown mode, a missing policy grant, or a refused change. Remembers a ringing mode left
     *  behind for the default cycle. */
    fun setMode(context: Context, mode: String): Boolean {
        // Unknown strings are rejected before any read, so a bad mode from the bridge never
        // touches the ringer.
        if (mode !in MODES) return false
        val current = mode(context)
        // Already there counts as success and skips both the write and the notify.
        if (mode == current) return true
        // Only moves into or out of Silent need the grant; Sound ↔ Vibrate always passes this
        // check.
        if (needsAccess(context, mode)) return false
        // Only a ringing mode is worth remembering.
        if (current != SILENT) {
            prefs(context).edit().putString(KEY_LAST_MODE, current).apply()
        }
        return try {
            audio(context).ringerMode = when (mode) {
                SILENT -> AudioManager.RINGER_MODE_SILENT
                VIBRATE -> AudioManager.RINGER_MODE_VIBRATE
                else -> AudioManager.RINGER_MODE_NORMAL
            }
            QuickTiles.notifyChanged(context)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    // --- the cycle ------------------------------------------------------------------------

    /** The modes a tap cycles, in [MODES] order. A saved cycle of at least two valid modes wins;
     *  otherwise the current (or last) ringing mode and Silent. */
    fun cycle(context: Context): List<String> {
        // Unknown names and duplicates are dropped; for example "silent,bogus,silent" becomes
        // [silent], which is too short, so the default applies.
        val stored = prefs(context).getString(KEY_CYCLE, null)
            ?.split(',')?.filter { it in MODES }?.distinct()
        // The result is re-sorted into MODES order, so stored order never matters.
        if (stored != null && stored.size >= 2) return MODES.filter { it in stored }
        val current = mode(context)
        val ringing = if (current == SILENT) lastRinging(context) else current
        // The default cycle is always two modes: for example in Vibrate it is [vibrate, silent],
        // and in Silent with nothing remembered it is [sound, silent].
        return MODES.filter { it == ringing || it == SILENT }
    }

    /** Save the chosen modes, reordered to [MODES]. Requires ≥ 2 modes — a cycle of one has
     *  nowhere to go, so it has no effect. */
    fun setCycle(context: Context, modes: List<String>): Boolean {
        // Sorting against MODES drops unknowns and duplicates and fixes the order before the size
        // check.
        val clean = MODES.filter { it in modes }
        if (clean.size < 2) return false
        prefs(context).edit().putString(KEY_CYCLE, clean.joinToString(",")).apply()
        QuickTiles.notifyChanged(context)
        return true
    }

    /** The mode a tap moves to: the next one after the current in the cycle, wrapping to its
     *  first entry. */
    fun next(context: Context): String {
        val cycle = cycle(context)
        val current = MODES.indexOf(mode(context))
        // The choice is by position in MODES, not in the cycle, so it still works when the current
        // mode is not in the cycle. For example, in Vibrate with the cycle [sound, silent] the
        // next mode is silent; in Silent it wraps to sound.
        return cycle.firstOrNull { MODES.indexOf(it) > current } ?: cycle.first()
    }

    /** Step the ringer to [next] in the cycle. True when the mode moved. */
    fun advance(context: Context): Boolean = setMode(context, next(context))

    // --- observation of ringer changes made elsewhere --------------------------------------

    private var receiver: BroadcastReceiver? = null

    /** Watch the ringer mode so changes made outside the app reach the tiles and cards. */
    fun observe(context: Context) {
        // The receiver is registered at most once per process and never unregistered, so it lives
        // as long as the application context.
        if (receiver != null) return
        val app = context.applicationContext
        val change = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) = QuickTiles.notifyChanged(app)
        }
        val filter = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
        // Android 13 and later require an export flag; the ringer broadcast comes from the system,
        // so not exported is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(change, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(change, filter)
        }
        receiver = change
    }

    /** The ringing mode to come back up to: the remembered one if Vibrate, else Sound. */
    private fun lastRinging(context: Context): String {
        val stored = prefs(context).getString(KEY_LAST_MODE, null)
        // Sound is the fallback for a missing or unexpected value; only Vibrate is restored as
        // stored.
        return if (stored == VIBRATE) VIBRATE else SOUND
    }

    private fun audio(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun notifications(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
