package expo.modules.quicktiles

data class PrivateDnsState(
    val supported: Boolean,
    val enabled: Boolean,
    val mode: String,
    val hostname: String?,
    val canWrite: Boolean,
    val cycle: List<String>,
)
