package expo.modules.quicktiles

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.LoudnessEnhancer
import kotlin.math.roundToInt

/** Volume boost: a LoudnessEnhancer on the output mix whose gain follows a stored level. */
object VolumeBoost {

    private const val PREFS = "dtutils_boost"
    private const val KEY_LEVEL = "level"
    private const val DEFAULT_LEVEL = 0.5f

    /** Target gain at level 1, in millibels. */
    private const val MAX_GAIN_MB = 1500

    /** The running effect; in memory only, so a killed process reports the boost off. */
    private var enhancer: LoudnessEnhancer? = null

    fun state(context: Context): VolumeBoostState =
        VolumeBoostState(enhancer != null, prefs(context).getFloat(KEY_LEVEL, DEFAULT_LEVEL))

    /** Switches the boost; false when the effect can't be made. */
    fun setEnabled(context: Context, enabled: Boolean): Boolean {
        if (!enabled) {
            // Released before dropping it, so the audio effect is freed.
            enhancer?.release()
            enhancer = null
        } else if (enhancer == null) {
            enhancer = try {
                // Session 0 is the output mix.
                LoudnessEnhancer(0).apply {
                    setTargetGain(gain(state(context).level))
                    setEnabled(true)
                }
            } catch (_: RuntimeException) {
                // Nothing is kept and no change is announced.
                return false
            }
        }
        QuickTiles.notifyChanged(context)
        return true
    }

    /** Stores [level] (0..1; others are rejected) and applies it to a running boost. */
    fun setLevel(context: Context, level: Float): Boolean {
        // NaN fails the range check as well.
        if (level !in 0f..1f) return false
        prefs(context).edit().putFloat(KEY_LEVEL, level).apply()
        // A stopped boost picks up the level when next enabled.
        enhancer?.setTargetGain(gain(level))
        QuickTiles.notifyChanged(context)
        return true
    }

    /**
     * Millibels: level 0.5 gives 750 mB, which is 7.5 dB; level 1 gives 1500.
     */
    private fun gain(level: Float): Int = (level * MAX_GAIN_MB).roundToInt()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
