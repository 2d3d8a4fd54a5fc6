/*
 * Example: node buckets counting 4 and 6 plus relay buckets counting 15 give (10 + 15) / 10 = 2.5.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket

/** Ratio of all counted packets (both lists) to those of the node list; null when the node list counts none. */
internal suspend fun copiesPerPacket(
    nodeBuckets: List<PacketBucket>,
    relayBuckets: List<PacketBucket>,
): Float? {
    val sent = nodeBuckets.sumOf { it.count }

    // An empty node list also sums to zero and yields null.
    return if (sent == 0) {
        null
    } else {
        (sent + relayBuckets.sumOf { it.count }).toFloat() / sent
    }
}
