package expo.modules.quicktiles

/**
 * Silent-mode tile: the ringer, shown as three steps (sound, vibrate, silent). A tap steps to the
 * next mode of the chosen cycle; when that step needs notification-policy access, the tap opens
 * the grant screen instead.
 */
class SilentTileService : QuickTileService() {

    override val tile = QuickTile.SILENT

    override fun onClick() {
        super.onClick()
        when {
            // The next step needs notification-policy access: open the grant screen.
            SilentMode.needsAccess(this, SilentMode.next(this)) ->
                startFromShade(SilentMode.accessSettingsIntent())
            // Step to the next mode; if that fails, open the app.
            !SilentMode.advance(this) -> openApp()
        }
    }

    override fun render() {
        val silent = SilentMode.state(this)
        // "Set up" shows when the next tap would need the grant, even while the current mode
        // itself is fine.
        val access = SilentMode.needsAccess(this, SilentMode.next(this))
        val subtitle = when {
            access -> "Set up"
            silent.mode == SilentMode.SILENT -> "Silent"
            silent.mode == SilentMode.VIBRATE -> "Vibrate"
            else -> "Sound"
        }
        val icon = when (silent.mode) {
            SilentMode.SILENT -> R.drawable.dtutils_silent_tile
            SilentMode.VIBRATE -> R.drawable.dtutils_vibrate_tile
            else -> R.drawable.dtutils_sound_tile
        }
        // The tile shows active for both Vibrate and Silent; only Sound shows inactive.
        show(silent.mode != SilentMode.SOUND, subtitle, icon = icon)
    }
}
