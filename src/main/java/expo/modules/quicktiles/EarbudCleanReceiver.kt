package expo.modules.quicktiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The end alarm of an earbud cleaning session. */
class EarbudCleanReceiver : BroadcastReceiver() {
  /**
   * The alarm set for the session's end. All handling is in EarbudClean.onTimerDone.
   */
  override fun onReceive(context: Context, intent: Intent) = EarbudClean.onTimerDone(context)
}
