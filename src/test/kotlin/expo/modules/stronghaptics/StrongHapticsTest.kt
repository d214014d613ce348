package expo.modules.stronghaptics

import android.content.Context
import android.os.Vibrator
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

  private fun play(id: String, intensity: Double) =
    StrongHapticsModule().apply { appContext = AppContext(app) }.spec.call("play", listOf(id, intensity)) {}

  @Test
  fun playsAKnownEffectScaledAndIgnoresAnUnknownOne() {
    play("nope", 0.5)
    assertNull(shadowOf(vibrator).vibrationEffect)
    play("press", 0.5)
    assertEquals(Effect.PRESS.build(vibrator, 0.5), shadowOf(vibrator).vibrationEffect)
  }
}
