/*
 * Holds one row of protocol, bandwidth, spread factor and frequency with its cnt value.
 */
package chat.ramble.db

data class SelectDuplicateGroups(
  val protocol: String,
  val bandwidth: Long,
  val spreadFactor: Long,
  val frequency: Long,
  val cnt: Long,
)
