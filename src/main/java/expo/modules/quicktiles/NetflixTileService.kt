package expo.modules.quicktiles

/** Quick settings tile that cuts the network for a few seconds, asking for VPN consent first if needed. */
class NetflixTileService : QuickTileService() {
  override val tile: QuickTile = QuickTile.NETFLIX

  override fun onClick() {
    super.onClick()
    // Without consent the cut can't run, so the system prompt is shown first.
    if (!NetflixCut.isReady(this)) {
      NetflixCut.consentIntent(this)?.let(::startFromShade)
      return
    }
    // A refused start opens the app instead of leaving the tap with no effect.
    if (!NetflixCut.start(this)) openApp()
  }

  override fun render() {
    val state = NetflixCut.state(this)
    // Active shows "Offline"; missing consent shows "Set up"; otherwise no subtitle.
    show(state.active, if (state.active) "Offline" else if (!state.ready) "Set up" else null)
  }
}
