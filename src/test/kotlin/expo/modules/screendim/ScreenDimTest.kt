package expo.modules.screendim

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.WindowManager
import example.bindTile
import expo.modules.call
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScreenDimTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ScreenDimModule().apply { appContext = AppContext(app) }
  private var service: ServiceController<DimAccessibilityService>? = null

  @Before fun autoAlarms() = ShadowAlarmManager.setAutoSchedule(true)

  @After fun disconnect() { service?.destroy() }


  private fun state(key: String) = (module.call("getState") as Map<*, *>)[key]

  private fun connect() {
    service = Robolectric.buildService(DimAccessibilityService::class.java).create().apply { get().onServiceConnected() }
  }

  private fun layer() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

  private fun pass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

  @Test
  fun switchesAndLevelsTheLayerOnceReadyAndPushesEachChange() {
    assertEquals(false, module.call("setEnabled", true))
    connect()
    val events = mutableListOf<Map<String, Any?>?>()
    module.addListener("onChange") { events += it }
    assertEquals(true, module.call("setLevel", 0.6))
    assertEquals(true, module.call("setEnabled", true))
    assertEquals(listOf(true, 0.6f), listOf("enabled", "level").map { events.last()!![it] })
    assertEquals(0.6f, layer().single().alpha)
    assertEquals(false, module.call("setLevel", 2.0))
    module.call("setLevel", 0.3)
    assertEquals(listOf(0.3f, 0.3f), listOf(state("level"), layer().single().alpha))
    module.call("setEnabled", false)
    assertEquals(listOf(false, 0), listOf(state("enabled"), layer().size))
  }

  @Test
  fun timerSwitchesOffAfterItsMinutesUnlessCancelled() {
    connect()
    val end = SystemClock.uptimeMillis() + 60_000
    module.call("setTimer", "1")
    assertEquals(listOf(true, end), listOf(state("enabled"), state("timerEndsAt")))
    pass(1)
    assertEquals(false, state("enabled"))
    module.call("setTimer", "2")
    module.call("setTimer", "off")
    pass(3)
    assertEquals(listOf(true, 0L), listOf(state("enabled"), state("timerEndsAt")))
  }

  @Test
  fun scheduleSwitchesOnInsideItsWindowAcrossMidnightAndOffAtItsEnd() {
    SystemClock.setCurrentTimeMillis(Calendar.getInstance().apply {
      timeInMillis = 0; add(Calendar.DAY_OF_YEAR, 2); set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 30)
    }.timeInMillis)
    connect()
    assertEquals(false, module.call("setSchedule", true, 1440.0, 60.0))
    assertEquals(true, module.call("setSchedule", true, 480.0, 540.0))
    assertEquals(listOf(false, mapOf("enabled" to true, "startMinutes" to 480, "endMinutes" to 540)), listOf(state("enabled"), state("schedule")))
    module.call("setSchedule", true, 1380.0, 60.0)
    assertEquals(true, state("enabled"))
    pass(61) // 00:31
    assertEquals(true, state("enabled"))
    pass(30) // 01:01
    assertEquals(false, state("enabled"))
    pass(22 * 60) // 23:01
    assertEquals(true, state("enabled"))
  }

  @Test
  fun tileTapOpensTheSettingsUntilReadyThenSwitchesAndShowsItsState() {
    val tile = Robolectric.buildService(DimTileService::class.java).create().get().also(::bindTile)
    tile.onClick()
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    connect()
    tile.onClick()
    tile.onStartListening()
    assertEquals(listOf(true, Tile.STATE_ACTIVE, "Extra dim"), listOf(state("enabled"), tile.qsTile.state, tile.qsTile.label))
    tile.onClick()
    tile.onStartListening()
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    tile.onTileAdded()
    assertEquals(true, state("tileAdded"))
    tile.onTileRemoved()
    assertEquals(false, state("tileAdded"))
  }
}
