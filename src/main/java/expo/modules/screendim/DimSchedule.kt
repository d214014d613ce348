package expo.modules.screendim

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import java.util.Calendar

/** The dimmer's timer and its daily schedule, both kept by alarms to [DimAlarmReceiver]. */
object DimSchedule {
    private const val TIMER = "expo.modules.screendim.TIMER"
    private const val WINDOW = "expo.modules.screendim.SCHEDULE"

    /** A whole number of [minutes] above 0 switches the dimmer on now and off when they have
     *  passed (false while not ready); anything else cancels a running timer. */
    fun setTimer(context: Context, minutes: String): Boolean {
        val m = minutes.toIntOrNull()?.takeIf { it > 0 }
        if (m == null) {
            alarms(context).cancel(alarm(context, TIMER))
            Dimmer.prefs(context).edit { remove(Dimmer.KEY_ENDS) }
            Dimmer.notifyChanged(context)
            return true
        }
        val endsAt = System.currentTimeMillis() + m * 60_000L
        return Dimmer.switch(context, true, endsAt).also { if (it) schedule(context, TIMER, endsAt) }
    }

    /** A window in minutes after midnight, 0..1439, start ≠ end, that may pass midnight; the
     *  dimmer is on inside it. Out-of-range values return false and store nothing. */
    fun setSchedule(context: Context, enabled: Boolean, startMinutes: Int, endMinutes: Int): Boolean {
        if (startMinutes !in 0..1439 || endMinutes !in 0..1439 || startMinutes == endMinutes) return false
        Dimmer.prefs(context).edit {
            putBoolean(Dimmer.KEY_SCHEDULE, enabled)
            putInt(Dimmer.KEY_START, startMinutes)
            putInt(Dimmer.KEY_END, endMinutes)
        }
        Dimmer.refresh(context)
        return true
    }

    fun exactAlarmSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    internal fun exactAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(context).canScheduleExactAlarms()

    /** Inside the window the dimmer is on; the next alarm is the window's next start or end. */
    internal fun apply(context: Context) {
        val s = Dimmer.state(context)
        if (!s.scheduleEnabled) return alarms(context).cancel(alarm(context, WINDOW))
        val now = now()
        if (inside(s, now) && !s.enabled) Dimmer.switch(context, true)
        schedule(context, WINDOW, minOf(next(now, s.startMinutes), next(now, s.endMinutes)))
    }

    /** The timer's end switches off; a window's edge switches off outside it and applies it again. */
    internal fun onAlarm(context: Context, action: String?) {
        val s = Dimmer.state(context)
        if (action == TIMER) {
            if (s.timerEndsAt != 0L) Dimmer.switch(context, false)
        } else {
            if (!inside(s, now())) Dimmer.switch(context, false)
            Dimmer.refresh(context)
        }
    }

    private fun now() = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }

    /** The minutes since start, around the clock, fall short of the window's length. */
    private fun inside(s: DimState, now: Calendar): Boolean {
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return (minute - s.startMinutes).mod(1440) < (s.endMinutes - s.startMinutes).mod(1440)
    }

    /** The next time after [now] that the clock shows [minute]. */
    private fun next(now: Calendar, minute: Int): Long = (now.clone() as Calendar).run {
        set(Calendar.HOUR_OF_DAY, minute / 60)
        set(Calendar.MINUTE, minute % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        timeInMillis
    }

    /** Exact where allowed, else inexact, which still fires. */
    private fun schedule(context: Context, action: String, at: Long) {
        val pending = alarm(context, action)
        if (exactAllowed(context)) {
            alarms(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    private fun alarm(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, DimAlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun alarms(context: Context): AlarmManager = context.getSystemService(AlarmManager::class.java)
}
