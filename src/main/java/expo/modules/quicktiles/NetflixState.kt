/*
 * Snapshot from NetflixCut.state: in-memory active flag, VPN consent status and stored seconds.
 */
package expo.modules.quicktiles

data class NetflixState(
  val active: Boolean,
  val ready: Boolean,
  val seconds: Int
)
