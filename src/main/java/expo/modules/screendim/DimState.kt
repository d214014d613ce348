package expo.modules.screendim

/** What the app shows of the dimmer; [timerEndsAt] is 0 when no timer runs and the schedule's
 *  window is in minutes after midnight. */
data class DimState(
    val enabled: Boolean,
    val level: Float,
    val ready: Boolean,
    val timerEndsAt: Long,
    val scheduleEnabled: Boolean,
    val startMinutes: Int,
    val endMinutes: Int,
    val exactAlarmsAllowed: Boolean,
    val tileAdded: Boolean,
)
