/*
 * Wraps a message-list flow so each collection subscribes to the source through a fresh
 * OutboundPathBadgeFlowMapCollector, producing exactly one send state per source emission.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** State of the most recent outgoing message, or null when none. */
internal class OutboundPathBadgeFlowMap(
    private val source: Flow<List<Message>>,
) : Flow<SendState?> {

    override suspend fun collect(collector: FlowCollector<SendState?>) {
        source.collect(OutboundPathBadgeFlowMapCollector(collector))
    }
}
