package expo.modules.quicktiles

/**
 * The Silent-mode tile's state: the current ringer [mode] (see [SilentMode]), whether the app
 * [canChange] into or out of Silent, and the [cycle] of modes a tap steps through (at least two).
 */
data class SilentState(val mode: String, val canChange: Boolean, val cycle: List<String>)
