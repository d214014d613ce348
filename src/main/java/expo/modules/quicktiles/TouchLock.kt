package expo.modules.quicktiles

import android.content.Context
import android.content.Intent

object TouchLock {
    fun state(context: Context): TouchLockState = TODO()
    fun overlaySettingsIntent(context: Context): Intent = TODO()
}
