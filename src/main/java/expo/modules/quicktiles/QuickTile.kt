package expo.modules.quicktiles

import android.service.quicksettings.TileService

/** The Quick Settings tiles whose state [TilesState] holds. [id] is the key in `added` and what a
 *  long-press reports; [icon] and [label] are what the tile shows and what pinning offers. */
enum class QuickTile(
    val id: String,
    val service: Class<out TileService>,
    val icon: Int,
    val label: String,
) {
    /**
     * ids must stay unique and unchanged, since [added] is keyed by them; with a duplicate, fromId
     * returns the earlier entry.
     */
    PRIVATE_DNS("privateDns", PrivateDnsTileService::class.java, R.drawable.dtutils_private_dns_tile, "Private DNS"),
    TOUCH_LOCK("touchLock", TouchLockTileService::class.java, R.drawable.dtutils_touch_lock_tile, "Touch lock"),
    BOOST("boost", VolumeBoostTileService::class.java, R.drawable.dtutils_boost_tile, "Volume boost"),
    NETFLIX("netflix", NetflixTileService::class.java, R.drawable.dtutils_netflix_tile, "Netflix cut"),
    EARBUD_CLEAN("earbudClean", EarbudCleanTileService::class.java, R.drawable.dtutils_earbuds_tile, "Earbud cleaning"),
    SILENT("silent", SilentTileService::class.java, R.drawable.dtutils_sound_tile, "Silent mode"),
    ;

    companion object {
        /** Null for an unknown id. */
        fun fromId(id: String): QuickTile? = entries.firstOrNull { it.id == id }
    }
}
