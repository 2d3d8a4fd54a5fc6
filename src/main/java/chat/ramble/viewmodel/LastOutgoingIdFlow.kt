/*
 * Adapts a flow of message lists into a flow of IDs; each collect call wraps its collector in a
 * fresh LastOutgoingIdFlowCollector, so separate collectors share no state.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map: the ID of the last outgoing message, or null. Filters directly on
 * [chat.ramble.domain.model.Message.isOutgoing].
 */
internal class LastOutgoingIdFlow(
    private val source: Flow<List<Message>>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LastOutgoingIdFlowCollector(collector))
    }
}
