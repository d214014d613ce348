package expo.modules.quicktiles

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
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

@RunWith(RobolectricTestRunner::class)
class SilentModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = QuickTilesModule().apply { appContext = AppContext(app) }
    private val audio = app.getSystemService(AudioManager::class.java)


    @Test
    fun tileStepsTheRingerAndOpensTheAccessScreenForSilentWithoutAccess() {
        val tile = Robolectric.buildService(SilentTileService::class.java).create().get().also(::bindTile)
        // The default cycle from Sound is [sound, silent]: the step needs policy access.
        tile.onClick()
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, module.call("setSilentCycle", listOf("vibrate", "sound")))
        tile.onClick()
        tile.onStartListening()
        assertEquals(listOf(AudioManager.RINGER_MODE_VIBRATE, "Vibrate"), listOf(audio.ringerMode, tile.qsTile.subtitle))
    }

    @Test
    fun cycleDefaultsToTheRingingModeAndSilentWrapsAndNeedsTwoModes() {
        assertEquals(false, module.call("setSilentCycle", listOf("silent", "bogus", "silent")))
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals(listOf("vibrate", "silent"), SilentMode.cycle(app))
        module.call("setSilentCycle", listOf("silent", "sound"))
        assertEquals("silent", SilentMode.next(app))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        SilentMode.advance(app)
        assertEquals(listOf("silent", "sound"), listOf(SilentMode.mode(app), SilentMode.next(app)))
    }

    @Test
    fun tilesRecordBeingAddedAndTheLongPressedTileIsTakenOnce() {
        val tile = Robolectric.setupService(SilentTileService::class.java)
        tile.onTileAdded()
        assertEquals(true, QuickTiles.state(app).added["silent"])
        tile.onTileRemoved()
        assertEquals(false, QuickTiles.state(app).added["silent"])
        val press = Intent().putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(app, SilentTileService::class.java))
        Robolectric.buildActivity(TileLongPressActivity::class.java, press).setup()
        assertEquals(listOf("silent", null), listOf(module.call("takeLongPressedTile"), module.call("takeLongPressedTile")))
    }
}
