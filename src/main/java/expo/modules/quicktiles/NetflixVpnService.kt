package expo.modules.quicktiles

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.net.InetAddress

/** The local VPN behind the Netflix cut: a tunnel that takes every route and reads nothing from it,
 *  so no traffic gets through until [NetflixCut]'s duration has passed. */
class NetflixVpnService : VpnService() {
  private val handler = Handler(Looper.getMainLooper())
  private val end = Runnable { finish() }
  private var tunnel: ParcelFileDescriptor? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A repeated start keeps the open tunnel and only resets the end.
    if (tunnel == null) {
      // A null tunnel means the consent was withdrawn; either way the cut can't run.
      tunnel = try { establish() } catch (_: Exception) { null }
    }
    if (tunnel == null) {
      finish()
    } else {
      handler.removeCallbacks(end)
      // The delay is what remains of the cut. With startedAt 1 000 000, durationMs 600 000 and now
      // 1 200 000, it ends in 400 000 ms. A negative delay runs at once.
      handler.postDelayed(end, NetflixCut.startedAt + NetflixCut.durationMs - SystemClock.elapsedRealtime())
    }
    // A killed service is not restarted with a null intent.
    return START_NOT_STICKY
  }

  /** The InetAddress overloads, since the String ones parse through hidden platform code. */
  private fun establish(): ParcelFileDescriptor? =
    Builder()
      .setSession("Netflix cut")
      .addAddress(InetAddress.getByName("10.0.0.2"), 32)
      .addAddress(InetAddress.getByName("fd00::2"), 128)
      .addRoute(InetAddress.getByName("0.0.0.0"), 0)
      .addRoute(InetAddress.getByName("::"), 0)
      .establish()

  override fun onRevoke() = finish()

  override fun onDestroy() {
    close()
    super.onDestroy()
  }

  /** Ends the cut: the tunnel closes, the tiles show it idle and the service stops. */
  private fun finish() {
    close()
    NetflixCut.setActive(this, false)
    stopSelf()
  }

  private fun close() {
    // tunnel is nulled, so a second close does nothing.
    handler.removeCallbacks(end)
    tunnel?.close()
    tunnel = null
  }
}
