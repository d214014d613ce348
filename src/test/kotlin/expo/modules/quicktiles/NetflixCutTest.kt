package expo.modules.quicktiles

import android.os.Looper
import android.service.quicksettings.Tile
import example.ShadowTunnelBuilder
import example.bindTile
import expo.modules.call
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NetflixCutTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = QuickTilesModule().apply { appContext = AppContext(app) }


  /** Starts the VPN service the cut asked for, as the system does. */
  private fun runService() =
    Robolectric.buildService(NetflixVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  @After
  fun endTheCut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

  @Test
  @Config(shadows = [ShadowTunnelBuilder::class])
  fun cutRunsForItsSecondsOnlyWithConsent() {
    assertEquals(false, module.call("cutConnection"))
    assertNull(shadowOf(app).nextStartedService)
    ShadowVpnService.setPrepareResult(null)
    assertEquals(listOf(false, false, true), listOf(0.0, 31.0, 2.0).map { module.call("setNetflixSeconds", it) })
    assertEquals(true, module.call("cutConnection"))
    runService()
    assertEquals(true, NetflixCut.isActive)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(false, NetflixCut.isActive)
  }

  @Test
  fun cutEndsAtOnceWithoutATunnel() {
    ShadowVpnService.setPrepareResult(null)
    module.call("cutConnection")
    runService()
    assertEquals(false, NetflixCut.isActive)
  }

  @Test
  @Config(shadows = [ShadowTunnelBuilder::class])
  fun tileAsksForConsentFirstAndShowsOfflineWhileCutting() {
    val tile = Robolectric.buildService(NetflixTileService::class.java).create().get().also(::bindTile)
    tile.onClick()
    assertEquals(VpnConsentActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    ShadowVpnService.setPrepareResult(null)
    tile.onStartListening()
    assertEquals(listOf(Tile.STATE_INACTIVE, null), listOf(tile.qsTile.state, tile.qsTile.subtitle))
    tile.onClick()
    runService()
    tile.onStartListening()
    assertEquals(listOf(Tile.STATE_ACTIVE, "Offline"), listOf(tile.qsTile.state, tile.qsTile.subtitle))
  }
}
