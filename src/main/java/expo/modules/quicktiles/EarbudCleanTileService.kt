package expo.modules.quicktiles

/** Quick settings tile that starts or ends the earbud cleaning session. */
class EarbudCleanTileService : QuickTileService() {
  override val tile: QuickTile = QuickTile.EARBUD_CLEAN

  override fun onClick() {
    super.onClick()
    // Null means the session already started directly, so nothing opens from the shade.
    EarbudClean.toggleIntent(this)?.let(::startFromShade)
  }

  override fun render() {
    val state = EarbudClean.state(this)
    // Unsupported devices pass supported = false so the tile shows as unavailable.
    show(state.active, EarbudClean.subtitle(this, state), state.supported)
  }
}
