/*
 * Adapts a flow of per-contact last-message rows into DmLastMessage lists, wrapping each collector
 * in a fresh converting collector.
 */
package chat.ramble.persistence

import chat.ramble.db.LastMessagePerDmContact
import chat.ramble.domain.model.DmLastMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream query result lists to domain types.
 */
class LastMessagePerDmContactFlow(private val upstream: Flow<List<LastMessagePerDmContact>>) : Flow<List<DmLastMessage>> {

    override suspend fun collect(collector: FlowCollector<List<DmLastMessage>>) = upstream.collect(LastMessagePerDmContactFlowCollector(collector))
}
