package expo.modules.quicktiles

import android.content.Context

object VolumeBoost {
    fun state(context: Context): VolumeBoostState = TODO()
    fun setEnabled(context: Context, enabled: Boolean): Boolean = TODO()
    fun setLevel(context: Context, level: Float): Boolean = TODO()
}
