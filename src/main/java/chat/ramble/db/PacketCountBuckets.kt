/*
 * One row pairing a bucket key with its row count.
 */
package chat.ramble.db

data class PacketCountBuckets(
    val bucket: Long,
    val cnt: Long,
)
