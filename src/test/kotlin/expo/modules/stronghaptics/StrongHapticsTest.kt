/*
 * Drives the strong-haptics module's play function under Robolectric and reads the shadow
 * vibrator's recorded pattern to check how an effect's durations scale with intensity, with and
 * without amplitude control.
 */
package expo.modules.stronghaptics

import android.content.Context
import android.os.Vibrator
import expo.modules.call
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StrongHapticsTest {
  private val app = RuntimeEnvironment.getApplication()
  @Suppress("DEPRECATION")
  private val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

  /**
   * Builds a fresh module per call and sets appContext first, since it is lateinit.
   */
  private fun play(id: String, intensity: Double) =
    StrongHapticsModule().apply { appContext = AppContext(app) }.call("play", id, intensity)

  @Test
  fun playsAKnownEffectScaledAndIgnoresAnUnknownOne() {
    // An unknown id must leave the vibrator idle.
    play("nope", 0.5)
    assertFalse(shadowOf(vibrator).isVibrating)
    // Without amplitude control 0.5 scales the 40 ms press by 0.65.
    play("press", 0.5)
    assertArrayEquals(longArrayOf(0, 26), shadowOf(vibrator).pattern)
  }

  @Test
  fun scalesLessWithAmplitudeControlAndClampsTheIntensity() {
    shadowOf(vibrator).setHasAmplitudeControl(true)
    play("press", 0.5)
    // With amplitude control, the same 0.5 gives 32 ms, so 40 is scaled by 0.8 instead of 0.65.
    assertArrayEquals(longArrayOf(0, 32), shadowOf(vibrator).pattern)
    play("on", 1.5)
    assertArrayEquals(longArrayOf(0, 60, 70, 60), shadowOf(vibrator).pattern)
  }
}
