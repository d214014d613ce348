package expo.modules.quicktiles

class VolumeBoostTileService : QuickTileService() {
    override val tile = QuickTile.BOOST
    override fun render() {}
}
