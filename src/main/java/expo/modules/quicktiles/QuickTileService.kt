package expo.modules.quicktiles

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The base of the quick tiles: renders while listening, records being added or removed, and opens
 *  screens from the shade. */
abstract class QuickTileService : TileService() {

    abstract val tile: QuickTile

    /** Reads the tile's state and shows it through [show]. */
    abstract fun render()

    override fun onStartListening() {
        super.onStartListening()
        // Renders on each start of listening, so changes made while the shade was closed show.
        render()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        QuickTiles.setTileAdded(this, tile, true)
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        QuickTiles.setTileAdded(this, tile, false)
    }

    /** Shows the tile unavailable, else active or inactive, with its label, [subtitle] and [icon]. */
    protected fun show(active: Boolean, subtitle: String?, available: Boolean = true, icon: Int = tile.icon) {
        // There is no qsTile while unbound, and nothing is shown.
        val qs = qsTile ?: return
        qs.state = when {
            !available -> Tile.STATE_UNAVAILABLE
            active -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        qs.label = tile.label
        // Subtitles need API 29; below that, only state, label and icon show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qs.subtitle = subtitle
        qs.icon = Icon.createWithResource(this, icon)
        // The shade sees changes only after updateTile.
        qs.updateTile()
    }

    protected fun startFromShade(intent: Intent) = collapseAndStart(intent)

    /** Opens the app; nothing when the package has no launch intent. */
    protected fun openApp() {
        packageManager.getLaunchIntentForPackage(packageName)?.let(::startFromShade)
    }
}

/** Collapses the shade and starts [intent]'s activity; from API 34 only a PendingIntent may. */
internal fun TileService.collapseAndStart(intent: Intent) {
    // A service has no task of its own to start into.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // With request code 0 and UPDATE_CURRENT, intents for the same component share one
        // PendingIntent, and the latest intent's extras replace the earlier ones.
        startActivityAndCollapse(
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        )
    } else {
        @Suppress("DEPRECATION")
        startActivityAndCollapse(intent)
    }
}
