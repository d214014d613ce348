package expo.modules.quicktiles

/** Flattens the tiles' state into the plain map shape sent over the bridge. */
internal fun TilesState.toMap(): Map<String, Map<String, Any?>> = mapOf(
    "privateDns" to mapOf(
        "supported" to privateDns.supported,
        "enabled" to privateDns.enabled,
        "mode" to privateDns.mode,
        "hostname" to privateDns.hostname,
        "canWrite" to privateDns.canWrite,
        "cycle" to privateDns.cycle,
    ),
    "touchLock" to mapOf(
        "enabled" to touchLock.enabled,
        "canDraw" to touchLock.canDraw,
    ),
    "boost" to mapOf(
        "enabled" to boost.enabled,
        "level" to boost.level,
    ),
    "netflix" to mapOf(
        "active" to netflix.active,
        "ready" to netflix.ready,
        "seconds" to netflix.seconds,
    ),
    "earbudClean" to mapOf(
        "supported" to earbudClean.supported,
        "active" to earbudClean.active,
        "endsAt" to earbudClean.endsAt,
        "bluetoothOn" to earbudClean.bluetoothOn,
        "minutes" to earbudClean.minutes,
        "notificationsAllowed" to earbudClean.notificationsAllowed,
    ),
    "silent" to mapOf(
        "mode" to silent.mode,
        "canChange" to silent.canChange,
        "cycle" to silent.cycle,
    ),
    "added" to added,
)
