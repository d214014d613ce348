package expo.modules.quicktiles

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Patterns

/**
 * Private DNS behind its tile: Android's own `private_dns_mode` and `private_dns_specifier`
 * settings. Writing them needs WRITE_SECURE_SETTINGS, which only adb grants.
 *
 * One tap steps a cycle of entries: "off", "opportunistic" or a hostname.
 */
object PrivateDns {

    const val OFF = "off"
    const val AUTO = "opportunistic"
    const val HOSTNAME = "hostname"

    private const val MODE = "private_dns_mode"
    private const val SPECIFIER = "private_dns_specifier"
    private const val PREFS = "dtutils_private_dns"
    private const val KEY_CYCLE = "cycle"

    private var observer: ContentObserver? = null

    /** Unset counts as opportunistic. */
    private fun mode(context: Context): String = Settings.Global.getString(context.contentResolver, MODE) ?: AUTO

    private fun hostname(context: Context): String? = Settings.Global.getString(context.contentResolver, SPECIFIER)

    private fun canWrite(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    fun state(context: Context): PrivateDnsState {
        val mode = mode(context)
        // Supported from API 28. Enabled means anything but off, including an unset mode.
        return PrivateDnsState(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P, mode != OFF, mode,
            hostname(context), canWrite(context), cycle(context),
        )
    }

    /** The adb line that grants the writes. */
    fun grantCommand(context: Context): String =
        "adb shell pm grant ${context.packageName} ${Manifest.permission.WRITE_SECURE_SETTINGS}"

    /** Off, or back on: the stored hostname if any, else automatic. False without the grant. */
    fun setEnabled(context: Context, enabled: Boolean): Boolean =
        select(context, if (enabled) hostname(context) ?: AUTO else OFF)

    /** A saved cycle wins; otherwise off and the current on-setting. */
    private fun cycle(context: Context): List<String> =
        prefs(context).getString(KEY_CYCLE, null)?.split(',') ?: listOf(OFF, onSetting(context))

    /** Save the distinct valid entries, in order. Fewer than two has no effect. */
    fun setCycle(context: Context, entries: List<String>): Boolean {
        // Keeps off, opportunistic and anything shaped like a domain name, then drops repeats:
        // [off, off, "bad host", dns.example] gives [off, dns.example].
        val clean = entries.filter { it == OFF || it == AUTO || Patterns.DOMAIN_NAME.matcher(it).matches() }.distinct()
        // A cycle of one entry would leave nothing to step to.
        if (clean.size < 2) return false
        // A domain name can't hold a comma, so the joined string splits back into the same
        // entries.
        prefs(context).edit().putString(KEY_CYCLE, clean.joinToString(",")).apply()
        QuickTiles.notifyChanged(context)
        return true
    }

    /** Step to the entry after the current one, wrapping. A setting outside the cycle steps as if
     *  off. False without the grant. */
    fun advance(context: Context): Boolean {
        val cycle = cycle(context)
        // An entry outside the cycle steps from off. If off is missing too, the index is -1 and
        // the step goes to entry 0.
        val i = cycle.indexOf(current(context)).takeIf { it >= 0 } ?: cycle.indexOf(OFF)
        // With three entries, index 2 wraps to 0.
        return select(context, cycle[(i + 1) % cycle.size])
    }

    /** Watch both settings so changes made in the system's settings reach the tiles and cards. */
    fun observe(context: Context) {
        // Registered at most once per process and never unregistered.
        if (observer != null) return
        val app = context.applicationContext
        val change = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = QuickTiles.notifyChanged(app)
        }
        for (name in listOf(MODE, SPECIFIER)) {
            // false: only these exact setting URIs are watched.
            app.contentResolver.registerContentObserver(Settings.Global.getUriFor(name), false, change)
        }
        observer = change
    }

    /** The current entry: "off", "opportunistic" or the hostname in use. */
    private fun current(context: Context): String? =
        mode(context).let { if (it == HOSTNAME) hostname(context) else it }

    /** The entry in use, or while off the one [setEnabled] would turn on. */
    private fun onSetting(context: Context): String =
        current(context).takeIf { it != OFF } ?: hostname(context) ?: AUTO

    /** Writes [entry]: a hostname goes to the specifier with mode "hostname". */
    private fun select(context: Context, entry: String): Boolean {
        // Checked first, so nothing is written without the grant.
        if (!canWrite(context)) return false
        val resolver = context.contentResolver
        val named = entry != OFF && entry != AUTO
        // The specifier is written before the mode, so mode hostname never points at the old name.
        // For off and automatic the specifier is kept, so setEnabled can bring that hostname back.
        if (named) Settings.Global.putString(resolver, SPECIFIER, entry)
        Settings.Global.putString(resolver, MODE, if (named) HOSTNAME else entry)
        QuickTiles.notifyChanged(context)
        return true
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
