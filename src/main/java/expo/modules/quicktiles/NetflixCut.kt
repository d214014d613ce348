package expo.modules.quicktiles

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.edit

/** Cuts the network for a user-chosen number of seconds through a local VPN service. */
object NetflixCut {
  private const val PREFS = "dtutils_netflix"
  private const val KEY_SECONDS = "seconds"
  private const val DEFAULT_SECONDS = 5

  /** Allowed durations; others are rejected. */
  val SECONDS = 1..30

  /** In memory only, never persisted, so a killed process never reports a cut that isn't running. */
  @Volatile
  var isActive: Boolean = false
    private set

  /** elapsedRealtime, so wall-clock changes don't affect it. */
  @Volatile
  internal var startedAt: Long = 0L
    private set

  @Volatile
  internal var durationMs: Long = DEFAULT_SECONDS * 1_000L
    private set

  /** False until the user has approved this app in the system VPN dialog. */
  fun isReady(context: Context): Boolean = VpnService.prepare(context) == null

  fun state(context: Context): NetflixState =
    NetflixState(
      active = isActive,
      ready = isReady(context),
      seconds = seconds(context)
    )

  fun seconds(context: Context): Int = prefs(context).getInt(KEY_SECONDS, DEFAULT_SECONDS)

  fun setSeconds(
    context: Context,
    seconds: Int
  ): Boolean {
    // Values outside 1..30 are refused and nothing is stored.
    if (seconds !in SECONDS) return false
    prefs(context).edit { putInt(KEY_SECONDS, seconds) }
    QuickTiles.notifyChanged(context)
    return true
  }

  /** Non-null only when the VPN prompt has to be shown before anything else. */
  fun consentIntent(context: Context): Intent? =
    if (isReady(context)) {
      null
    } else {
      Intent(context, VpnConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

  /** Returns whether the service was started; false without VPN consent or when the start is refused. */
  fun start(context: Context): Boolean {
    if (!isReady(context)) return false
    // A second tap during a cut reports success without restarting or changing the timer.
    if (isActive) return true
    // Start and duration are set before the service starts so the service reads this run's values.
    startedAt = SystemClock.elapsedRealtime()
    // 5 seconds gives 5,000 ms; seconds are already limited to 1..30.
    durationMs = seconds(context) * 1_000L
    // Marked active before starting so the tile shows the cut even if the service stops quickly.
    setActive(context, true)
    try {
      context.startService(Intent(context, NetflixVpnService::class.java))
      return true
    } catch (_: IllegalStateException) {
      // The start was refused; the tile must not keep showing the cut as active.
      setActive(context, false)
      return false
    }
  }

  /** Internal only: the service owns its own end, the public surface only starts. */
  internal fun setActive(
    context: Context,
    active: Boolean
  ) {
    // Volatile, so the service thread's write is seen by tile rendering.
    isActive = active
    QuickTiles.notifyChanged(context)
  }

  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
