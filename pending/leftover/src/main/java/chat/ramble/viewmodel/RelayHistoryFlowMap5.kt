/*
 * Exposes a flow of delivery-bucket lists as a nullable Float flow, collecting upstream through a
 * RelayHistoryFlowMap5Collector that wraps each caller's collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelayHistoryFlowMap5(
    private val upstream: Flow<List<DeliveryBucket>>
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(RelayHistoryFlowMap5Collector(collector))
    }
}
