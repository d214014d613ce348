/*
 * Snapshot that EarbudClean.state builds after reconciling; active means a nonzero stored end
 * time.
 */
package expo.modules.quicktiles

data class EarbudCleanState(
  val supported: Boolean,
  val active: Boolean,
  val endsAt: Long,
  val bluetoothOn: Boolean,
  val minutes: Int,
  val notificationsAllowed: Boolean
)
