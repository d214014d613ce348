package expo.modules.quicktiles

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Where a tile icon lands on a long-press: records which tile was long-pressed (from the
 * component extra), opens the app, and closes itself.
 */
class TileLongPressActivity : Activity() {

    private companion object {
        // The screen-dim module's tile service, reported as "dim".
        private const val DIM_TILE = "expo.modules.screendim.DimTileService"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the launch so the app can read the tile id as soon as it comes up; an unknown
        // or missing component stores null.
        QuickTiles.setLongPressed(tileId(component()))
        // When the package has no launcher intent, nothing opens and the activity just closes.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    // A zero-length transition so the brief hop doesn't flash; the incoming app reveals itself.
    override fun finish() {
        super.finish()
        // This must run after super.finish for the empty transition to take effect.
        overridePendingTransition(0, 0)
    }

    private fun component(): ComponentName? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<ComponentName>(Intent.EXTRA_COMPONENT_NAME)
        }

    private fun tileId(component: ComponentName?): String? {
        val name = component?.className ?: return null
        if (name == DIM_TILE) return "dim"
        return QuickTile.entries.firstOrNull { it.service.name == name }?.id
    }
}
