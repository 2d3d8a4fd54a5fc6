/*
 * Wraps a downstream collector and sorts each bucket list by start time, oldest first, before
 * passing the new sorted list on.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket

import kotlinx.coroutines.flow.FlowCollector

class SortedPacketBucketsCollector<T>(
    private val downstream: FlowCollector<List<PacketBucket>>,
) : FlowCollector<List<PacketBucket>> {
    override suspend fun emit(value: List<PacketBucket>) {
        downstream.emit(value.sortedWith(PacketBucketStartComparator()))
    }
}
