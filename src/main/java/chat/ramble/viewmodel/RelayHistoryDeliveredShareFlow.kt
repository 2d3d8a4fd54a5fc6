/*
 * Adapts a delivery-bucket list flow into a reliability flow by routing every upstream list
 * through a RelayHistoryDeliveredShareCollector bound to the downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reliability = delivered / attempted over the window; null when nothing was sent. */
class RelayHistoryDeliveredShareFlow(
    private val upstream: Flow<List<DeliveryBucket>>
) : Flow<Float?> {
    /**
     * Cold: each collect call subscribes upstream again with a fresh collector.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(RelayHistoryDeliveredShareCollector(collector))
    }
}
