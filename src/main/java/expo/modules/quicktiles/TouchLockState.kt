package expo.modules.quicktiles

data class TouchLockState(val enabled: Boolean, val canDraw: Boolean)
