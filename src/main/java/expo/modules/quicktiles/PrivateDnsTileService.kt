package expo.modules.quicktiles

class PrivateDnsTileService : QuickTileService() {
    override val tile = QuickTile.PRIVATE_DNS
    override fun render() {}
}
