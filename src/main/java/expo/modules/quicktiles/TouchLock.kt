package expo.modules.quicktiles

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams

/**
 * Touch lock: a full-screen overlay that takes every touch. The Quick Settings shade stays above
 * it, so the same tile takes it down. Needs the draw-over-apps permission.
 */
object TouchLock {

    /** The overlay while it is shown. */
    private var view: View? = null

    fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * enabled is whether this process holds the overlay view.
     */
    fun state(context: Context): TouchLockState = TouchLockState(view != null, canDraw(context))

    /** The system screen where this app may draw over others. */
    fun overlaySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Puts the lock up, or takes it down when shown. */
    fun toggle(context: Context) {
        // The application context, so the overlay outlives the tile service that asked for it.
        val app = context.applicationContext
        val windows = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val shown = view
        view = if (shown != null) {
            windows.removeView(shown)
            null
        } else {
            // Not focusable, so keys still reach the app below.
            View(app).also {
                // Callers check canDraw first, because this window type needs the draw-over-apps
                // permission.
                val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
                windows.addView(it, params)
            }
        }
        QuickTiles.notifyChanged(app)
    }
}
