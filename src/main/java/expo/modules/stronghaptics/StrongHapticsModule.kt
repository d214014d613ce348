/*
 * Plays a named preset vibration from JavaScript: "play" looks up the effect by id, gets the
 * device vibrator, clamps the intensity, builds the waveform with Effect.build and plays it. Any
 * failed step along the way ends the call quietly without playing anything.
 */
package expo.modules.stronghaptics

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.Vibrator
import android.os.VibratorManager

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class StrongHapticsModule : Module() {

  /**
   * Read again on every access, so it throws once the React context is gone instead of holding a
   * stale one.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun getVibrator(): Vibrator {
    // From API 31 the vibrator comes from VibratorManager, and older levels use the deprecated
    // service.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      context.getSystemService(VibratorManager::class.java).defaultVibrator!!
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }

  override fun definition() = ModuleDefinition {
    Name("StrongHaptics")

    // Play a preset effect by id with the intensity clamped to 0..1. Unknown ids and
    // devices without a vibrator are ignored.
    Function("play") { id: String, intensity: Double ->
      val effect = Effect.fromId(id) ?: return@Function
      val vibrator = getVibrator()
      if (!vibrator.hasVibrator()) return@Function

      // Clamping keeps Effect.build's scale and amplitude in range; for example, 1.7 becomes 1.0,
      // which gives amplitude 255.
      val clamped = intensity.coerceIn(0.0, 1.0)
      // Build returns null below API 26, so nothing plays on those devices.
      val vibration = effect.build(vibrator, clamped) ?: return@Function

      // From API 33, the vibration is tagged as hardware feedback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val attrs = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK)
        vibrator.vibrate(vibration, attrs)
      } else {
        vibrator.vibrate(vibration)
      }
    }
  }
}
