/*
 * Maps a delivery-bucket list flow to a DM delivery ratio flow, delegating each upstream list to a
 * RelayHistoryDmAckShareCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * DM delivery: fraction of sent DMs that were ACKed, capped at 1. null when no DMs were sent.
 */
class RelayHistoryDmAckShareFlow(
    private val upstream: Flow<List<DeliveryBucket>>
) : Flow<Float?> {
    /**
     * Each collection builds its own collector, so concurrent collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(RelayHistoryDmAckShareCollector(collector))
    }
}
