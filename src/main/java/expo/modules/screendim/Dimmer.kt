package expo.modules.screendim

import android.content.Context
import android.content.Intent

object Dimmer {
    fun refresh(context: Context) {}
    fun addListener(listener: (DimState) -> Unit) {}
    fun removeListener(listener: (DimState) -> Unit) {}
    fun state(context: Context): DimState = TODO()
    fun accessibilitySettingsIntent(context: Context): Intent = TODO()
    fun switchByHand(context: Context, enable: Boolean): Boolean = TODO()
    fun setLevel(context: Context, level: Float): Boolean = TODO()
    fun setTileAdded(context: Context, added: Boolean) {}
}
