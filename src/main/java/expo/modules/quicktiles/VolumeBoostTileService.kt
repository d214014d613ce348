package expo.modules.quicktiles

import kotlin.math.roundToInt

/** Volume boost tile: a tap switches the boost; the subtitle is its level in percent. */
class VolumeBoostTileService : QuickTileService() {

    override val tile = QuickTile.BOOST

    override fun onClick() {
        super.onClick()
        VolumeBoost.setEnabled(this, !VolumeBoost.state(this).enabled)
    }

    override fun render() {
        val boost = VolumeBoost.state(this)
        // Shown as a percent: a level of 0.333 shows 33%.
        show(boost.enabled, "${(boost.level * 100).roundToInt()}%")
    }
}
