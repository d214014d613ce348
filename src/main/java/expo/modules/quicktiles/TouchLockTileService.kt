package expo.modules.quicktiles

/** Touch lock tile: a tap locks or unlocks; without the overlay permission it opens its screen. */
class TouchLockTileService : QuickTileService() {

    override val tile = QuickTile.TOUCH_LOCK

    override fun onClick() {
        super.onClick()
        if (TouchLock.canDraw(this)) TouchLock.toggle(this)
        else startFromShade(TouchLock.overlaySettingsIntent(this))
    }

    override fun render() {
        val lock = TouchLock.state(this)
        // "Set up" shows only while the overlay permission is missing, and a tap then opens its
        // screen.
        show(lock.enabled, if (lock.canDraw) null else "Set up")
    }
}
