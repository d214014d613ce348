package expo.modules.screendim

data class DimState(val enabled: Boolean)

internal fun DimState.toMap(): Map<String, Any?> = mapOf("enabled" to enabled)
