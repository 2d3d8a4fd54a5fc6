/*
 * Turns each incoming Unit into a fresh packet-count query and forwards every list that query
 * emits to the collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket
import chat.ramble.util.currentTimeMs

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class NetworkHomePacketBucketsFlatMap(
    private val model: NetworkHomeViewModel,
    private val networkId: String,
) {
    // Re-subscribes to the last two hours of packet counts in ten-minute buckets on every tick.
    suspend operator fun invoke(
        collector: FlowCollector<List<PacketBucket>>,
        unit: Unit,
    ) {
        val flow = model.activityRepository.observePacketCountBuckets(
            networkId,
            NetworkHomeViewModel.PACKET_BUCKET_MS,
            currentTimeMs() - NetworkHomeViewModel.BANNER_WINDOW_MS,
        )
        collector.emitAll(flow)
    }
}
