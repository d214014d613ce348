package expo.modules.screendim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The dimmer's timer end and its schedule's edges. */
class DimAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = DimSchedule.onAlarm(context, intent.action)
}
