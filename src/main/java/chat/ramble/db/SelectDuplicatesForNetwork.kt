/*
 * Holds one row pairing a bucket start in milliseconds with a duplicates count.
 */
package chat.ramble.db

data class SelectDuplicatesForNetwork(
  val bucketStartMs: Long,
  val duplicates: Long,
)
