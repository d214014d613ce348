package expo.modules.quicktiles

/** The Volume boost tile's state: the boost is [enabled], at [level] 0..1. */
data class VolumeBoostState(val enabled: Boolean, val level: Float)
