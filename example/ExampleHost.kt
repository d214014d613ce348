// The example host. It stands in for the two hosts that can't run here: the Expo app that loads the
// modules (through the stand-in in stubs/) and the system UI that binds the tiles, with Robolectric
// as the device. It reads a calls file, a line at a time, and prints what each line returns and
// what the device then shows. Run it with: mvn -B -q test -Dtest=ExampleHost -Dcalls=FILE
package example

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.StatusBarManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.Vibrator
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.quicktiles.QuickTile
import expo.modules.quicktiles.QuickTilesModule
import expo.modules.quicktiles.TileLongPressActivity
import expo.modules.screendim.DimAccessibilityService
import expo.modules.screendim.DimTileService
import expo.modules.screendim.ScreenDimModule
import expo.modules.stronghaptics.StrongHapticsModule
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService

/** Binds [service] as the system UI does, with a stand-in of its IQSService that sends the
 *  PendingIntent a tile starts from the shade. */
fun bindTile(service: TileService) {
  // The proxy's asBinder answer must return the Binder that is only built after the proxy exists,
  // so it is read late, when the lambda runs.
  lateinit var binder: Binder
  // Only asBinder, startActivity and getTile are answered. startActivity sends the PendingIntent
  // at args[1]. Any other method gets false when it returns a primitive boolean, because null
  // cannot be unboxed there, and null otherwise.
  val qs = Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, method, args ->
    when (method.name) {
      "asBinder" -> binder
      "startActivity" -> (args[1] as PendingIntent).send()
      "getTile" -> service.qsTile
      else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    }
  } as IQSService
  // attachInterface lets queryLocalInterface on this Binder return the proxy, so the tile service
  // reaches it without a real transaction.
  binder = Binder().apply { attachInterface(qs, IQSService::class.java.name) }
  // The tile service reads the IQSService binder and a token from these extras when bound. The
  // token is just a fresh Binder.
  val extras = Bundle().apply {
    putBinder(TileService.EXTRA_SERVICE, binder)
    putBinder(TileService.EXTRA_TOKEN, Binder())
  }
  service.onBind(Intent(TileService.ACTION_QS_TILE).putExtras(extras))
}

/** The system's tunnel device: one end of a pipe. */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
  /**
   * A pipe whose write end is closed: the tunnel gets a real descriptor, and reading it reaches
   * end-of-stream.
   */
  @Implementation
  fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}

/** The user accepts every request to add a tile. */
@Implements(StatusBarManager::class)
class ShadowTileRequest {
  /**
   * The TILE_ADDED answer runs on the caller's executor, as the platform delivers it.
   */
  @Implementation
  fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) =
    executor.execute { callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) }
}

/**
 * Both shadows replace the platform classes for the whole run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTileRequest::class])
class ExampleHost {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val launcher = ComponentName(app, "expo.modules.example.MainActivity")
  private val modules = listOf(StrongHapticsModule(), ScreenDimModule(), QuickTilesModule())
  /**
   * One bound service per tile id. It is built on first use and kept, so later lines see the same
   * instance.
   */
  private val tiles = mutableMapOf<String, TileService>()
  /**
   * Activities opened by open, kept so answerScreens can hand them results.
   */
  private val activities = mutableListOf<Activity>()
  /**
   * Notification titles seen after the previous line, so only what changed is printed.
   */
  private var shown = emptySet<String>()
  /**
   * The last vibration pattern seen, compared by identity rather than content.
   */
  private var pattern: LongArray? = null

  @Test
  fun run() {
    val packages = shadowOf(app.packageManager)
    // The Expo app's launch activity, and the system's screen that turns Bluetooth off.
    packages.addActivityIfNotPresent(launcher)
    // Lets getLaunchIntentForPackage find the launcher, so openApp has an intent to start.
    packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val disable = ComponentName("com.android.settings", "BluetoothRequest")
    packages.addActivityIfNotPresent(disable)
    // Makes REQUEST_DISABLE resolve, so BluetoothRequestActivity starts it instead of falling back
    // to the Bluetooth settings.
    packages.addIntentFilterForActivity(disable, IntentFilter("android.bluetooth.adapter.action.REQUEST_DISABLE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // A non-null prepare result means VPN consent is not yet given; `grant vpn` sets it to null.
    ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
    // Alarms the code schedules are run as the clock advances, so a `wait` line can reach them.
    ShadowAlarmManager.setAutoSchedule(true)
    // The device's clock shows the time of day.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    // Each module gets an app context and has its spec created. A listener is added per declared
    // event, printing the module name, event and JSON payload.
    for (module in modules) {
      module.appContext = AppContext(app)
      module.spec.create()
      for (event in module.spec.events) module.addListener(event) { println("  event ${module.spec.name}.$event ${json(it)}") }
    }
    // The file comes from the calls property. Each non-blank line not starting with # is one call,
    // followed by a report of the device.
    File(System.getProperty("calls")).forEachLine { line ->
      if (line.isBlank() || line.startsWith("#")) return@forEachLine
      println("> $line")
      try {
        // Split into at most two words: the command and the rest. For example, "tile boost click"
        // gives ["tile", "boost click"].
        perform(line.trim().split(Regex("\\s+"), limit = 2))
      } catch (e: Exception) {
        println("  error ${e.javaClass.simpleName}: ${e.message}")
      }
      // Runs the main-thread work the line posted before the device is shown.
      shadowOf(Looper.getMainLooper()).idle()
      showDevice()
    }
  }

  private fun perform(words: List<String>) {
    val rest = words.getOrElse(1) { "" }
    // With no space, substringAfter returns the whole string: "tile boost" calls tile("boost",
    // "boost"), so no action runs and the tile only listens. "wait 1.5" idles 1500 ms.
    when (words[0]) {
      "tile" -> tile(rest.substringBefore(' '), rest.substringAfter(' '))
      "longpress" -> open(Intent(TileService.ACTION_QS_TILE_PREFERENCES)
        .setClass(app, TileLongPressActivity::class.java)
        .putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(app, tileClass(rest))))
      "grant" -> grant(rest)
      "bluetooth" -> bluetooth(rest == "on")
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
      else -> call(words[0], rest)
    }
  }

  /** `Module.function args…`: the function is called as JavaScript calls it. */
  private fun call(target: String, rest: String) {
    // The module is named by the part before the dot. An unknown name makes first throw, which the
    // loop prints as an error.
    val module = modules.first { it.spec.name == target.substringBefore('.') }
    val tokens = JSONTokener(rest)
    val args = mutableListOf<Any?>()
    // The rest is read as JSON values one after another. For example, `[1, 2] null "x"` becomes
    // [[1.0, 2.0], null, "x"].
    while (tokens.more()) args += jsValue(tokens.nextValue())
    module.spec.call(target.substringAfter('.'), args) { println("  = ${json(it)}") }
  }

  /**
   * "dim" is the screen-dim tile; any other id goes through QuickTile.fromId, and an unknown id
   * fails on !!.
   */
  private fun tileClass(id: String): Class<out TileService> =
    if (id == "dim") DimTileService::class.java else QuickTile.fromId(id)!!.service

  private fun tile(id: String, action: String) {
    val service = tiles.getOrPut(id) {
      Robolectric.buildService(tileClass(id)).create().get().also(::bindTile)
    }
    when (action) {
      "click" -> service.onClick()
      "add" -> service.onTileAdded()
      "remove" -> service.onTileRemoved()
    }
    // The tile was asked to listen again after any change.
    service.onStartListening()
    // A null subtitle prints as the word null.
    val tile = service.qsTile
    val state = when (tile.state) { Tile.STATE_ACTIVE -> "active"; Tile.STATE_INACTIVE -> "inactive"; else -> "unavailable" }
    println("  tile $id: $state \"${tile.label}\" ${tile.subtitle?.let { "\"$it\"" }}")
  }

  /** What the user allows in the system's settings. */
  private fun grant(what: String) {
    // Any other word is taken as a permission name to grant.
    when (what) {
      "overlay" -> ShadowSettings.setCanDrawOverlays(true)
      "policy" -> shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
      "vpn" -> ShadowVpnService.setPrepareResult(null)
      "accessibility" -> Robolectric.buildService(DimAccessibilityService::class.java).create().get().onServiceConnected()
      else -> shadowOf(app).grantPermissions(what)
    }
  }

  private fun bluetooth(on: Boolean) {
    val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
    // The adapter's shadow is changed before the broadcast, so receivers that read the adapter
    // already see the new state.
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).apply { setEnabled(on); setState(state) }
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).setPackage(app.packageName).putExtra(BluetoothAdapter.EXTRA_STATE, state))
  }

  private fun open(intent: Intent) {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<out Activity>
    // setup takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    activities += activity
    println("  opened ${type.simpleName}")
    // The user allows what the screen asks for.
    shadowOf(activity).lastRequestedPermission?.let { asked ->
      shadowOf(app).grantPermissions(*asked.requestedPermissions)
      // PERMISSION_GRANTED is 0, so an all-zero IntArray reports each permission as granted.
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    }
  }

  /** As the system: starts the services and activities the code asked for, answers the screens it
   *  opened for a result, and prints the notifications and the vibration. */
  private fun showDevice() {
    val shadowApp = shadowOf(app)
    // Each pass takes at most one started service and one started activity. The loop ends only
    // when neither is left and no screen was answered, because answering can start more.
    while (true) {
      val service = shadowApp.nextStartedService
      val intent = shadowApp.nextStartedActivity
      service?.let {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(it.component!!.className) as Class<out android.app.Service>
        println("  started ${type.simpleName}")
        // Runs onStartCommand once, with flags 0 and startId 1.
        Robolectric.buildService(type, it).create().startCommand(0, 1)
      }
      // An activity in this app's package other than the launcher is opened here. The launcher and
      // other packages are only printed.
      val ours = intent?.component?.takeIf { it.packageName == app.packageName && it != launcher }
      when {
        intent == null -> if (service == null && !answerScreens()) break
        ours != null -> open(intent)
        intent.component == launcher -> println("  app opened")
        else -> println("  system screen ${intent.action ?: intent.component}")
      }
    }
    // Notifications are keyed by their android.title extra. A missing title counts as "", and
    // equal titles collapse into one.
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
      .map { it.notification.extras.getString("android.title") ?: "" }.toSet()
    (notifications - shown).forEach { println("  notification posted: $it") }
    (shown - notifications).forEach { println("  notification cancelled: $it") }
    shown = notifications
    @Suppress("DEPRECATION")
    val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    // Printed only when a different array object is present, so a pattern left over from an
    // earlier line is not printed again.
    if (vibrator.pattern != null && vibrator.pattern !== pattern) println("  vibration ${vibrator.pattern.contentToString()}")
    pattern = vibrator.pattern
  }

  /** The user answers each system screen that an open activity asked a result of. */
  private fun answerScreens(): Boolean = activities.filterNot { it.isFinishing }.count { activity ->
    val asked = shadowOf(activity).nextStartedActivityForResult ?: return@count false
    // RESULT_OK with no data, as if the user accepted.
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
    true
  } > 0

  /**
   * Numbers become Double, as JavaScript numbers are. Arrays are converted item by item, and JSON
   * null becomes null.
   */
  private fun jsValue(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { jsValue(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Wrapping the value in a one-element array and stripping the brackets gives its JSON text, for
   * example "x" with quotes, or null.
   */
  private fun json(value: Any?): String = JSONArray(listOf(value)).toString().removeSurrounding("[", "]")
}
