/*
 * Maps each emitted message list to the send state of its newest outgoing message by timestamp and
 * forwards it, emitting null when the list has no outgoing messages.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import kotlinx.coroutines.flow.FlowCollector

internal class OutboundPathBadgeFlowMapCollector(
    private val collector: FlowCollector<SendState?>,
) : FlowCollector<List<Message>> {

    override suspend fun emit(value: List<Message>) {
        val newestOutgoing = value
            .filter { it.isOutgoing }
            .maxByOrNull { it.timestampMs }
        collector.emit(newestOutgoing?.sendState)
    }
}
