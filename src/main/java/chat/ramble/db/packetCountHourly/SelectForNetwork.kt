/*
 * Pairs a bucket start time in milliseconds with its count.
 */
package chat.ramble.db.packetCountHourly

data class SelectForNetwork(
    val bucketStartMs: Long,
    val count: Long,
)
