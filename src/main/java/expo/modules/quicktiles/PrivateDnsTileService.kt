package expo.modules.quicktiles

/** Private DNS tile: a tap steps the cycle; without the grant it opens the app, which shows the
 *  grant command. */
class PrivateDnsTileService : QuickTileService() {

    override val tile = QuickTile.PRIVATE_DNS

    override fun onClick() {
        super.onClick()
        // advance is false only without the grant, and the app then shows the grant command.
        if (!PrivateDns.advance(this)) openApp()
    }

    override fun render() {
        val dns = PrivateDns.state(this)
        val subtitle = when {
            !dns.enabled -> "Off"
            dns.mode == PrivateDns.HOSTNAME -> dns.hostname
            else -> "Automatic"
        }
        // Below API 28 the tile is unavailable.
        show(dns.enabled, subtitle, dns.supported)
    }
}
