package expo.modules.quicktiles

import android.Manifest
import android.media.audiofx.LoudnessEnhancer
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.WindowManager
import example.bindTile
import expo.modules.call
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DnsLockBoostTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = QuickTilesModule().apply { appContext = AppContext(app) }


    @Suppress("UNCHECKED_CAST")
    private fun state(tile: String) = (module.call("getState") as Map<String, Map<String, Any?>>)[tile]!!

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

    /** Taps the tile; returns what it shows and the intent it opened from the shade, if any. */
    private fun tap(service: Class<out QuickTileService>): Triple<Int, CharSequence?, String?> {
        val tile = Robolectric.buildService(service).create().get().also(::bindTile)
        tile.onClick()
        tile.onStartListening()
        return Triple(tile.qsTile.state, tile.qsTile.subtitle, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun privateDnsStepsToTheHostnameAndSwitchesOff() {
        assertEquals(true, module.call("setPrivateDnsCycle", listOf("off", "dns.example.net")))
        assertEquals("adb shell pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS",
            module.call("getGrantCommand"))
        grant()
        assertEquals(Triple(Tile.STATE_ACTIVE, "dns.example.net", null), tap(PrivateDnsTileService::class.java))
        assertEquals("hostname", state("privateDns")["mode"])
        module.call("setPrivateDnsEnabled", false)
        assertEquals(mapOf("mode" to "off", "hostname" to "dns.example.net", "enabled" to false),
            state("privateDns").filterKeys { it in setOf("mode", "hostname", "enabled") })
    }

    @Test
    fun privateDnsCycleDefaultsStepsAndWraps() {
        grant()
        // Unset is automatic; the default cycle is off and the on-setting.
        assertEquals(listOf("off", "opportunistic"), state("privateDns")["cycle"])
        assertEquals(false, module.call("setPrivateDnsCycle", listOf("off", "off", "not a host")))
        assertEquals(true, module.call("setPrivateDnsCycle", listOf("opportunistic", "a.example", "bad host", "off", "a.example")))
        assertEquals(listOf("opportunistic", "a.example", "off"), state("privateDns")["cycle"])
        val steps = List(3) { PrivateDns.advance(app); state("privateDns")["mode"] }
        assertEquals(listOf("hostname", "off", "opportunistic"), steps)
    }

    @Test
    fun privateDnsRefusesWritesWithoutTheGrant() {
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "off")
        assertEquals(false, module.call("setPrivateDnsEnabled", true))
        assertEquals(Triple(Tile.STATE_INACTIVE, "Off", null), tap(PrivateDnsTileService::class.java))
        assertEquals(mapOf("mode" to "off", "canWrite" to false),
            state("privateDns").filterKeys { it == "mode" || it == "canWrite" })
    }

    @Test
    fun touchLockTileLocksAndUnlocks() {
        ShadowSettings.setCanDrawOverlays(true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        tap(TouchLockTileService::class.java)
        assertEquals(true to 1, state("touchLock")["enabled"] to windows.views.size)
        tap(TouchLockTileService::class.java)
        assertEquals(false to 0, state("touchLock")["enabled"] to windows.views.size)
    }

    @Test
    fun touchLockWithoutOverlayPermissionOpensItsSettings() {
        assertEquals(Triple(Tile.STATE_INACTIVE, "Set up", Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            tap(TouchLockTileService::class.java))
        assertEquals(mapOf("enabled" to false, "canDraw" to false), state("touchLock"))
    }

    @Test
    fun boostRunsAtItsLevelAndTheTileSwitchesItOff() {
        module.call("setBoostLevel", 0.8)
        assertEquals(true, module.call("setBoostEnabled", true))
        assertEquals(mapOf("enabled" to true, "level" to 0.8f), state("boost"))
        // ShadowAudioEffect does not track effects on SDK 35, so the running one is read directly.
        val effect = ReflectionHelpers.getField<LoudnessEnhancer>(VolumeBoost, "enhancer")
        assertEquals(1200f, effect.targetGain, 0f)
        module.call("setBoostLevel", 1.0)
        assertEquals(1500f, effect.targetGain, 0f)
        assertEquals(Triple(Tile.STATE_INACTIVE, "100%", null), tap(VolumeBoostTileService::class.java))
        assertEquals(false, state("boost")["enabled"])
    }

    @Test
    fun boostLevelOutsideZeroToOneIsRefused() {
        assertEquals(listOf(false, false, true), listOf(1.5, -0.1, 0.0).map { module.call("setBoostLevel", it) })
        assertEquals(0f, state("boost")["level"])
    }
}
