package expo.modules.quicktiles

class TouchLockTileService : QuickTileService() {
    override val tile = QuickTile.TOUCH_LOCK
    override fun render() {}
}
