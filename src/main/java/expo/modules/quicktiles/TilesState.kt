package expo.modules.quicktiles

/** Every tile's state at one moment, and which tiles are [added] to Quick Settings, by id. */
data class TilesState(
    val privateDns: PrivateDnsState,
    val touchLock: TouchLockState,
    val boost: VolumeBoostState,
    val netflix: NetflixState,
    val earbudClean: EarbudCleanState,
    val silent: SilentState,
    val added: Map<String, Boolean>,
)
