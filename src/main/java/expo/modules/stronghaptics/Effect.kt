package expo.modules.stronghaptics

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Named vibration effects, looked up by their string id. Each timing array alternates
 * off/on durations in milliseconds, starting with an off segment.
 */
internal enum class Effect(val id: String, val timings: LongArray) {
  PRESS("press", longArrayOf(0, 40)),
  TICK("tick", longArrayOf(0, 25)),
  TAP("tap", longArrayOf(0, 22)),
  DETENT("detent", longArrayOf(0, 12)),
  ON("on", longArrayOf(0, 60, 70, 60)),
  OFF("off", longArrayOf(0, 90)),
  REJECT("reject", longArrayOf(0, 45, 60, 45, 60, 45)),
  ;

  fun build(vibrator: Vibrator, intensity: Double): VibrationEffect? {
    // Waveforms need API 26, so older devices get null and play nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null

    // Pulse lengths scale with intensity. Without amplitude control the length is the only
    // way to convey intensity, so it is scaled more strongly there.
    val amplitudeCtl = vibrator.hasAmplitudeControl()
    // Scale stays within 0.6..1.0 with amplitude control and 0.3..1.0 without, so intensity 0.5
    // turns a 40 ms press into 32 ms or 26 ms.
    val scale = if (amplitudeCtl) 0.4 * intensity + 0.6 else 0.7 * intensity + 0.3
    val scaledTimings = LongArray(timings.size) { i ->
      if (i % 2 == 1) {
        // Odd indexes are on segments; they never drop below 4 ms, so DETENT at intensity 0 still
        // gives 4 ms rather than 12 * 0.3 = 3.6.
        maxOf(4L, Math.round(timings[i] * scale))
      } else {
        timings[i]
      }
    }

    if (!amplitudeCtl) {
      return VibrationEffect.createWaveform(scaledTimings, -1)
    }

    // Amplitude 0 means off, so the floor of 1 keeps intensity 0 audible; intensity 0.5 gives 128.
    val onAmplitude = Math.round(255 * intensity).toInt().coerceIn(1, 255)
    val amplitudes = IntArray(scaledTimings.size) { i -> if (i % 2 == 1) onAmplitude else 0 }
    return VibrationEffect.createWaveform(scaledTimings, amplitudes, -1)
  }

  companion object {
    /**
     * Returns null for an unknown id, which the caller treats as a no-op.
     */
    fun fromId(id: String): Effect? = entries.firstOrNull { it.id == id }
  }
}
