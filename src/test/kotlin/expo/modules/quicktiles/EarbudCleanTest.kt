package expo.modules.quicktiles

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import org.robolectric.shadows.ShadowSystem
import example.bindTile
import expo.modules.call
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class EarbudCleanTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = QuickTilesModule().apply { appContext = AppContext(app) }

  private fun bluetooth(on: Boolean) {
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
    val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Whether a session runs, and the titles of the notifications shown. */
  private fun shown() = listOf(
    EarbudClean.state(app).active,
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      .map { it.extras.getString(Notification.EXTRA_TITLE) },
  )

  // One test, since the process keeps its Bluetooth receiver on the first test's application.
  @Test
  fun sessionRunsWhileBluetoothIsOffRemindsAtTheEndAndEndsWhenItComesOn() {
    ShadowAlarmManager.setAutoSchedule(true)
    assertEquals(listOf(false, true), listOf(11.0, 2.0).map { module.call("setEarbudCleanMinutes", it) })
    val tile = Robolectric.buildService(EarbudCleanTileService::class.java).create().get().also(::bindTile)
    // Bluetooth starts off, so a tap starts the session at once.
    tile.onClick()
    assertEquals(ShadowSystem.currentTimeMillis() + 120_000, EarbudClean.state(app).endsAt)
    assertEquals(listOf(true, listOf("Cleaning earbuds")), shown())
    bluetooth(true)
    assertEquals(listOf(false, listOf<String>()), shown())
    // With Bluetooth on, a tap opens the request screen, and Bluetooth going off starts the session.
    tile.onClick()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    Robolectric.buildActivity(BluetoothRequestActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    bluetooth(false)
    assertEquals(listOf(true, listOf("Cleaning earbuds")), shown())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    assertEquals(listOf(true, listOf("Done cleaning?")), shown())
    bluetooth(true)
    assertEquals(listOf(false, listOf<String>()), shown())
  }
}
