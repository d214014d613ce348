package expo.modules.quicktiles

/** The Private DNS tile's state (see [PrivateDns]); [cycle] is what a tap steps through. */
data class PrivateDnsState(
    val supported: Boolean,
    val enabled: Boolean,
    val mode: String,
    val hostname: String?,
    val canWrite: Boolean,
    val cycle: List<String>,
)
