package expo.modules.quicktiles

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.core.content.edit
import java.util.Date

/**
 * Earbud cleaning: Bluetooth stays off for a chosen number of minutes.
 *
 * A notification shows the countdown and a way to turn Bluetooth back on. When the timer ends,
 * an alarm asks the user to turn Bluetooth back on; turning it on ends the session.
 */
object EarbudClean {
  /** Grace period after a start before Bluetooth being on ends the session. */
  private const val SETTLE_MS = 10_000L

  /** How long after a request Bluetooth turning off still starts a session. */
  private const val AWAIT_OFF_MS = 60_000L

  private const val SESSION_CHANNEL = "dtutils_earbud_clean"
  private const val DONE_CHANNEL = "dtutils_earbud_clean_done"
  private const val NOTIFICATION_ID = 0x100C
  private const val PREFS = "dtutils_earbud_clean"
  private const val KEY_MINUTES = "minutes"
  private const val KEY_STARTED = "startedAt"
  private const val KEY_ENDS = "endsAt"
  private const val KEY_AWAIT_OFF = "awaitOffUntil"
  private const val DEFAULT_MINUTES = 3

  /** Allowed durations; others are rejected. */
  val MINUTES = 1..10

  private var receiver: BroadcastReceiver? = null

  /** True when the device has a Bluetooth adapter. */
  fun isSupported(context: Context): Boolean = adapter(context) != null

  @SuppressLint("MissingPermission")
  fun isBluetoothOn(context: Context): Boolean = adapter(context)?.isEnabled == true

  fun minutes(context: Context): Int = prefs(context).getInt(KEY_MINUTES, DEFAULT_MINUTES)

  fun setMinutes(context: Context, minutes: Int): Boolean {
    // Values outside 1..10 are refused without a write, so a stored value is always in range.
    if (minutes !in MINUTES) return false
    prefs(context).edit { putInt(KEY_MINUTES, minutes) }
    QuickTiles.notifyChanged(context)
    return true
  }

  fun state(context: Context): EarbudCleanState {
    reconcile(context)
    val endsAt = prefs(context).getLong(KEY_ENDS, 0)
    return EarbudCleanState(
      supported = isSupported(context),
      active = endsAt != 0L,
      endsAt = endsAt,
      bluetoothOn = isBluetoothOn(context),
      minutes = minutes(context),
      notificationsAllowed = notificationsAllowed(context)
    )
  }

  fun notificationsAllowed(context: Context): Boolean =
    context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

  /** The system screen where notifications for this app are switched back on. */
  fun notificationSettingsIntent(context: Context): Intent =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

  /** Null when idle; past the end it asks to turn Bluetooth on, otherwise it shows the end time. */
  fun subtitle(context: Context, state: EarbudCleanState): String? =
    when {
      // Idle shows no subtitle.
      !state.active -> null
      // Past the end but still active means the alarm fired and Bluetooth is still off.
      System.currentTimeMillis() >= state.endsAt -> "Turn Bluetooth on"
      else -> "Until ${DateFormat.getTimeFormat(context).format(Date(state.endsAt))}"
    }

  /**
   * Null when the session was started directly because Bluetooth is already off; otherwise the
   * activity that turns Bluetooth off or back on.
   */
  fun toggleIntent(context: Context): Intent? {
    // state() runs reconcile first, so a session that should already have ended counts as inactive
    // here.
    val active = state(context).active
    // Already off and idle: there is nothing to request, so the session starts straight away.
    if (!active && !isBluetoothOn(context)) {
      begin(context)
      return null
    }
    // Active means the request turns Bluetooth back on; otherwise it turns it off and awaitOff
    // starts the session.
    return BluetoothRequestActivity.intent(context, turnOn = active)
  }

  /**
   * Starts the session: stores the times, listens for Bluetooth changes, schedules the end alarm
   * and shows the notification.
   */
  internal fun begin(context: Context) {
    val now = System.currentTimeMillis()
    // Minutes are widened to Long before the product, so the end time can't overflow Int; 3
    // minutes gives now + 180,000 ms.
    val endsAt = now + minutes(context) * 60_000L
    // The await marker is removed so a later Bluetooth-off broadcast can't restart a session that
    // is already running.
    prefs(context).edit {
      putLong(KEY_STARTED, now)
      putLong(KEY_ENDS, endsAt)
      remove(KEY_AWAIT_OFF)
    }
    // Listening starts before the alarm and notification exist, so a Bluetooth-on change arriving
    // now still ends the session.
    observe(context)
    schedule(context, endsAt)
    notifySession(context, endsAt)
    QuickTiles.notifyChanged(context)
  }

  /** Ends a running session; does nothing when none is running. */
  internal fun clear(context: Context) {
    // A zero end time marks "no session", so clearing twice posts no extra tile update.
    if (prefs(context).getLong(KEY_ENDS, 0) == 0L) return
    reset(context)
    QuickTiles.notifyChanged(context)
  }

  /** Starts the session if Bluetooth turns off within [AWAIT_OFF_MS]. */
  internal fun awaitOff(context: Context) {
    prefs(context).edit { putLong(KEY_AWAIT_OFF, System.currentTimeMillis() + AWAIT_OFF_MS) }
    observe(context)
  }

  /**
   * Timer fired: if Bluetooth is already on the session just ends, otherwise the user is asked to
   * turn it back on.
   */
  internal fun onTimerDone(context: Context) {
    // A late alarm for a session that reconcile or clear already ended does nothing.
    if (!state(context).active) return
    if (isBluetoothOn(context)) {
      // Bluetooth came back on without a broadcast being seen, so no reminder is needed.
      clear(context)
    } else {
      notifyDone(context)
      QuickTiles.notifyChanged(context)
    }
  }

  /** One for the app's life: toggling the tile twice must not stack receivers. */
  fun observe(context: Context) {
    if (receiver != null) return
    // The application context outlives the tile service, so the receiver registered on it stays
    // valid for the process.
    val appContext = context.applicationContext
    val listener =
      object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
          // Int.MIN_VALUE matches no adapter state, so a broadcast without the extra is ignored.
          when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
            BluetoothAdapter.STATE_OFF -> {
              val awaitUntil = prefs(appContext).getLong(KEY_AWAIT_OFF, 0)
              // Bluetooth off outside the await window only refreshes the tile; inside it starts a
              // session with the stored minutes.
              if (System.currentTimeMillis() < awaitUntil) begin(appContext) else QuickTiles.notifyChanged(appContext)
            }
            // Any switch on ends the session, including within the settle window, since clear
            // checks only that a session exists.
            BluetoothAdapter.STATE_ON -> clear(appContext)
          }
        }
      }
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(listener, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      appContext.registerReceiver(listener, filter)
    }
    // The receiver is never unregistered, which is why the null check above is enough to keep it
    // single.
    receiver = listener
  }

  /** POST_NOTIFICATIONS too: without it the session runs but no notification can be shown. */
  internal fun missingPermissions(context: Context): Array<String> {
    val needed = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) needed += Manifest.permission.BLUETOOTH_CONNECT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed += Manifest.permission.POST_NOTIFICATIONS
    return needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
  }

  /** Ends a session once Bluetooth is on again after the settle window. */
  private fun reconcile(context: Context) {
    val preferences = prefs(context)
    if (preferences.getLong(KEY_ENDS, 0) == 0L) return
    // Without the settle window, Bluetooth still reporting on just after a start would end the
    // session at once; with a missing start time the difference is huge, so it ends immediately.
    if (isBluetoothOn(context) && System.currentTimeMillis() - preferences.getLong(KEY_STARTED, 0) >= SETTLE_MS) {
      reset(context)
    }
  }

  private fun reset(context: Context) {
    prefs(context).edit {
      remove(KEY_STARTED)
      remove(KEY_ENDS)
      remove(KEY_AWAIT_OFF)
    }
    // alarmIntent builds an equal PendingIntent, so cancel matches the one schedule set.
    alarmManager(context).cancel(alarmIntent(context))
    context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
  }

  private fun schedule(
    context: Context,
    at: Long
  ) {
    val alarms = alarmManager(context)
    val pending = alarmIntent(context)
    // Inexact is acceptable for what the alarm does (ending a wait), so one that cannot be exact
    // must still fire rather than not at all.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    } else {
      alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }
  }

  private fun alarmIntent(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, EarbudCleanReceiver::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

  private fun notifySession(
    context: Context,
    endsAt: Long
  ) {
    val openOrRestore = turnOnIntent(context)
    val notification =
      builder(context, SESSION_CHANNEL, title = "Cleaning earbuds", importance = NotificationManager.IMPORTANCE_LOW)
        .setContentText("Bluetooth is off. Tap to turn it back on.")
        .setContentIntent(openOrRestore)
        .setOngoing(true)
        .setWhen(endsAt)
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
        .addAction(Notification.Action.Builder(icon(context), "Turn Bluetooth on", openOrRestore).build())
        .build()
    post(context, notification)
  }

  /** High importance, unlike the session notification, so the reminder gets noticed. */
  private fun notifyDone(context: Context) {
    val restore = turnOnIntent(context)
    val notification =
      builder(context, DONE_CHANNEL, title = "Done cleaning?", importance = NotificationManager.IMPORTANCE_HIGH)
        .setContentText("Tap to turn Bluetooth back on.")
        .setContentIntent(restore)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_REMINDER)
        .addAction(Notification.Action.Builder(icon(context), "Turn Bluetooth on", restore).build())
        .build()
    post(context, notification)
  }

  private fun builder(
    context: Context,
    channel: String,
    title: String,
    importance: Int
  ): Notification.Builder {
    val notifications = context.getSystemService(NotificationManager::class.java)
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channel names follow the channel id; recreating an existing channel leaves the user's
        // settings alone.
        val name = if (channel == DONE_CHANNEL) "Earbud cleaning done" else "Earbud cleaning"
        notifications.createNotificationChannel(NotificationChannel(channel, name, importance))
        Notification.Builder(context, channel)
      } else {
        @Suppress("DEPRECATION")
        Notification
          .Builder(context)
          .setPriority(
            if (importance == NotificationManager.IMPORTANCE_HIGH) {
              Notification.PRIORITY_HIGH
            } else {
              Notification.PRIORITY_LOW
            }
          )
      }
    return builder
      .setSmallIcon(icon(context))
      .setContentTitle(title)
  }

  private fun post(
    context: Context,
    notification: Notification
  ) {
    try {
      context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    } catch (_: SecurityException) {
      // POST_NOTIFICATIONS denied: the session still runs without a notification.
    }
  }

  /** Opens the activity that turns Bluetooth back on. */
  private fun turnOnIntent(context: Context): PendingIntent =
    PendingIntent.getActivity(
      context,
      1,
      BluetoothRequestActivity.intent(context, turnOn = true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

  private fun icon(context: Context): Icon = Icon.createWithResource(context, R.drawable.dtutils_earbuds_tile)

  @SuppressLint("MissingPermission")
  private fun adapter(context: Context): BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter

  private fun alarmManager(context: Context): AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
