package chat.ramble.domain.model

/**
 * One bar in a packet timeline; [bucketStartMs] is the epoch time the bucket begins at
 * and [count] the number of packets that fell within it.
 */
data class PacketBucket(val bucketStartMs: Long, val count: Int)
