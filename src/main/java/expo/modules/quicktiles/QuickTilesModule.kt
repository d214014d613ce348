/*
 * Exposes the Quick Settings tile engines to JavaScript as the "QuickTiles" Expo module, and
 * flattens TilesState into nested maps for the bridge. Most functions forward to one engine object
 * to read or change its settings. State changes reach JavaScript through a single listener that is
 * registered with QuickTiles only while "onChange" has observers, and each push arrives as an
 * onChange event. requestAddTile asks the system to pin a tile and, on success, records it in the
 * stored added-state that getState reports.
 */
package expo.modules.quicktiles

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Flattens the tiles' state into the plain map shape sent over the bridge. */
internal fun TilesState.toMap(): Map<String, Map<String, Any?>> = mapOf(
    "privateDns" to mapOf(
        "supported" to privateDns.supported,
        "enabled" to privateDns.enabled,
        "mode" to privateDns.mode,
        "hostname" to privateDns.hostname,
        "canWrite" to privateDns.canWrite,
        "cycle" to privateDns.cycle,
    ),
    "touchLock" to mapOf(
        "enabled" to touchLock.enabled,
        "canDraw" to touchLock.canDraw,
    ),
    "boost" to mapOf(
        "enabled" to boost.enabled,
        "level" to boost.level,
    ),
    "netflix" to mapOf(
        "active" to netflix.active,
        "ready" to netflix.ready,
        "seconds" to netflix.seconds,
    ),
    "earbudClean" to mapOf(
        "supported" to earbudClean.supported,
        "active" to earbudClean.active,
        "endsAt" to earbudClean.endsAt,
        "bluetoothOn" to earbudClean.bluetoothOn,
        "minutes" to earbudClean.minutes,
        "notificationsAllowed" to earbudClean.notificationsAllowed,
    ),
    "silent" to mapOf(
        "mode" to silent.mode,
        "canChange" to silent.canChange,
        "cycle" to silent.cycle,
    ),
    "added" to added,
)

class QuickTilesModule : Module() {

  // Resolved on every access, so any call after the React context is gone throws ReactContextLost
  // instead of using a stale context.
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // One stable lambda instance, because removeListener finds it in QuickTiles' set by equality,
  // which for lambdas is identity; a fresh lambda per start would never be removed.
  private val listener: (TilesState) -> Unit = { state ->
    sendEvent("onChange", state.toMap())
  }

  override fun definition() = ModuleDefinition {
    Name("QuickTiles")

    Events("onChange")

    OnCreate {
      // Reads the nullable context directly, so creation without a React context skips the refresh
      // instead of throwing.
      appContext.reactContext?.let { QuickTiles.notifyChanged(it) }
    }

    OnStartObserving("onChange") {
      // addListener also starts the PrivateDns, EarbudClean and SilentMode observers;
      // removeListener below only drops the listener.
      QuickTiles.addListener(context, listener)
    }

    OnStopObserving("onChange") {
      QuickTiles.removeListener(listener)
    }

    /**
     * Returns the current tile state as a map.
     */
    Function("getState") {
      QuickTiles.state(context).toMap()
    }

    // --- Private DNS ----------------------------------------------------

    Function("setPrivateDnsEnabled") { enabled: Boolean ->
      PrivateDns.setEnabled(context, enabled)
    }

    Function("setPrivateDnsCycle") { entries: List<String> ->
      PrivateDns.setCycle(context, entries)
    }

    Function("getGrantCommand") {
      PrivateDns.grantCommand(context)
    }

    // --- Touch Lock -----------------------------------------------------

    Function("openOverlaySettings") {
      context.startActivity(TouchLock.overlaySettingsIntent(context))
    }

    // --- Volume Boost ---------------------------------------------------

    Function("setBoostEnabled") { enabled: Boolean ->
      VolumeBoost.setEnabled(context, enabled)
    }

    Function("setBoostLevel") { level: Float ->
      VolumeBoost.setLevel(context, level)
    }

    // --- Netflix Cut ----------------------------------------------------

    Function("cutConnection") {
      NetflixCut.start(context)
    }

    Function("setNetflixSeconds") { seconds: Int ->
      NetflixCut.setSeconds(context, seconds)
    }

    Function("openVpnConsent") {
      // consentIntent can return null, and then nothing is opened.
      NetflixCut.consentIntent(context)?.let { context.startActivity(it) }
    }

    // --- Earbud Cleaner -------------------------------------------------

    Function("setEarbudCleanMinutes") { minutes: Int ->
      EarbudClean.setMinutes(context, minutes)
    }

    Function("openNotificationSettings") {
      context.startActivity(EarbudClean.notificationSettingsIntent(context))
    }

    // --- Silent Challenge -----------------------------------------------

    Function("setSilentCycle") { modes: List<String> ->
      SilentMode.setCycle(context, modes)
    }

    Function("openSilentAccessSettings") {
      context.startActivity(SilentMode.accessSettingsIntent())
    }

    // --- Quick Settings tiles -------------------------------------------

    /**
     * Consumes the pending long-pressed tile.
     */
    Function("takeLongPressedTile") {
      // Yields the long-pressed id once; a second call returns null until the next long-press.
      QuickTiles.takeLongPressed()
    }

    /** Tile pinning is API 33+. */
    Function("canRequestAddTile") {
      // Same API 33 check as the guard in requestAddTile, where
      // StatusBarManager.requestAddTileService is used.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Ask the OS (via StatusBarManager) to pin this tile. Resolves to true if
     * the system callback reported TILE_ADDED or TILE_ALREADY_ADDED, else false.
     */
    AsyncFunction("requestAddTile") { id: String, promise: Promise ->
      val tile = QuickTile.fromId(id)
      // An unknown id or an older OS resolves false without throwing, so JavaScript always gets a
      // boolean.
      if (tile == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // Captured once so the later callback uses this context even if reactContext is lost
      // meanwhile.
      val ctx = context
      val manager = ctx.getSystemService(StatusBarManager::class.java)!!
      val component = ComponentName(ctx, tile.service)
      val icon = Icon.createWithResource(ctx, tile.icon)
      // The callback runs on the main executor. Only TILE_ADDED or TILE_ALREADY_ADDED count as
      // pinned; any other result resolves false and leaves the stored flag unchanged. setTileAdded
      // returns early when the tile is already recorded, so re-pinning sends no change notice.
      manager.requestAddTileService(component, tile.label, icon, ctx.mainExecutor) { result ->
        val pinned = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
          result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        // Record the pinned tile in the stored state.
        if (pinned) QuickTiles.setTileAdded(ctx, tile, true)
        promise.resolve(pinned)
      }
    }
  }
}
