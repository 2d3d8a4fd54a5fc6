/*
 * Holds one row pairing a frequency and a baud rate with a cnt value.
 */
package chat.ramble.db

data class SelectAprsDuplicateGroups(
  val frequency: Long,
  val baud: Long,
  val cnt: Long,
)
