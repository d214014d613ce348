package expo.modules.quicktiles

/** The Touch lock tile's state: the lock is [enabled] (shown), and the app [canDraw] overlays. */
data class TouchLockState(val enabled: Boolean, val canDraw: Boolean)
