/*
 * Wraps a bucket-list flow so each collection forwards, per list, the median packet count computed
 * by PacketCountMedianCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PacketCountMedianFlow(
    private val buckets: Flow<List<PacketBucket>>,
) : Flow<Float?> {
    override suspend fun collect(flowCollector: FlowCollector<Float?>) {
        buckets.collect(PacketCountMedianCollector(flowCollector))
    }
}
