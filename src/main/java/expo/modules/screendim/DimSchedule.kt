package expo.modules.screendim

import android.content.Context
import android.content.Intent

object DimSchedule {
    fun setTimer(context: Context, minutes: String): Boolean = TODO()
    fun setSchedule(context: Context, enabled: Boolean, startMinutes: Int, endMinutes: Int): Boolean = TODO()
    fun exactAlarmSettingsIntent(context: Context): Intent = TODO()
}
