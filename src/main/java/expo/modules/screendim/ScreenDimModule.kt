/*
 * Exposes a screen dimmer to JavaScript as the ScreenDim module, with functions to read state,
 * switch dimming, set its level, timer and schedule, open system settings and ask to add a Quick
 * Settings tile. State changes from Dimmer reach JavaScript as onChange events carrying the toMap
 * shape, but only while that event is observed. Most functions reach Android through the context
 * getter.
 */
package expo.modules.screendim

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.text.format.DateFormat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Flattens the dimmer's state into the plain map shape sent over the bridge. */
internal fun DimState.toMap(): Map<String, Any?> = mapOf(
    "enabled" to enabled,
    "level" to level,
    "ready" to ready,
    "timerEndsAt" to timerEndsAt,
    "schedule" to mapOf(
        "enabled" to scheduleEnabled,
        "startMinutes" to startMinutes,
        "endMinutes" to endMinutes,
    ),
    "exactAlarmsAllowed" to exactAlarmsAllowed,
    "tileAdded" to tileAdded,
)

class ScreenDimModule : Module() {

    // Held in one field so the same function object is passed to both addListener and
    // removeListener.
    private val listener: (DimState) -> Unit = { sendEvent("onChange", it.toMap()) }

    // Read again on each access, so every call uses the current React context or fails with
    // ReactContextLost.
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("ScreenDim")

        Events("onChange")

        // Refresh the dimmer once the module is created and a React context exists.
        OnCreate { appContext.reactContext?.let { Dimmer.refresh(it) } }

        OnStartObserving("onChange") { Dimmer.addListener(listener) }
        OnStopObserving("onChange") { Dimmer.removeListener(listener) }

        Function("getState") { Dimmer.state(context).toMap() }

        Function("openAccessibilitySettings") {
            context.startActivity(Dimmer.accessibilitySettingsIntent(context))
        }

        Function("setEnabled") { enable: Boolean -> Dimmer.switchByHand(context, enable) }

        Function("setLevel") { level: Float -> Dimmer.setLevel(context, level) }

        Function("setTimer") { minutes: String -> DimSchedule.setTimer(context, minutes) }

        Function("setSchedule") {
            enabled: Boolean, startMinutes: Int, endMinutes: Int ->
            DimSchedule.setSchedule(context, enabled, startMinutes, endMinutes)
        }

        Function("openExactAlarmSettings") {
            context.startActivity(DimSchedule.exactAlarmSettingsIntent(context))
        }

        Function("is24HourFormat") { DateFormat.is24HourFormat(context) }

        // Tile add requests exist only from Android 13 (TIRAMISU), the same check requestAddTile
        // makes.
        Function("canRequestAddTile") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU }

        AsyncFunction("requestAddTile") { promise: Promise ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Older versions resolve false instead of rejecting.
                promise.resolve(false)
                return@AsyncFunction
            }
            // Read once, so the later callback on the main executor uses the same context without
            // calling the getter again.
            val ctx = context
            val statusBarManager = ctx.getSystemService(StatusBarManager::class.java)
            statusBarManager.requestAddTileService(
                ComponentName(ctx, DimTileService::class.java),
                "Extra dim",
                Icon.createWithResource(ctx, R.drawable.dtutils_dim_tile),
                ctx.mainExecutor,
            ) { result ->
                val added = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                    result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                // Both added and already added count as success, and only then is the tile flag
                // stored; any other result resolves false and leaves the flag unchanged.
                if (added) Dimmer.setTileAdded(ctx, true)
                promise.resolve(added)
            }
        }
    }
}
