/*
 * A flow over upstream bucket lists whose collection routes every list through the sorting
 * collector, so collectors receive time-ordered buckets.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortedPacketBucketsFlow(
    private val upstream: Flow<List<PacketBucket>>,
) : Flow<List<PacketBucket>> {
    override suspend fun collect(collector: FlowCollector<List<PacketBucket>>) {
        upstream.collect(SortedPacketBucketsCollector<List<PacketBucket>>(collector))
    }
}
