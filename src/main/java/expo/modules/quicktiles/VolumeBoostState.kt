package expo.modules.quicktiles

data class VolumeBoostState(val enabled: Boolean, val level: Float)
