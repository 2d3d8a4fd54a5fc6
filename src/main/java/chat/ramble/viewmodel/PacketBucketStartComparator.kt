/*
 * Orders buckets by ascending bucketStartMs; ties return zero, so the stable sortedWith keeps
 * their input order.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket

internal class PacketBucketStartComparator : java.util.Comparator<PacketBucket> {
    override fun compare(
        a: PacketBucket,
        b: PacketBucket,
    ): Int = compareValues(a.bucketStartMs, b.bucketStartMs)
}
