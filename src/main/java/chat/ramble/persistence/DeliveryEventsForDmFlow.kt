/*
 * Adapts per-DM delivery rows into DeliveryEvent lists through a converting collector.
 */
package chat.ramble.persistence

import chat.ramble.domain.message.DeliveryEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import chat.ramble.db.SelectForDm

/**
 * Maps the upstream query result lists to domain types.
 */
class DeliveryEventsForDmFlow(private val upstream: Flow<List<SelectForDm>>) : Flow<List<DeliveryEvent>> {

    /**
     * A new converting collector is built on every collect call.
     */
    override suspend fun collect(collector: FlowCollector<List<DeliveryEvent>>) = upstream.collect(DeliveryEventsForDmFlowCollector(collector))
}
