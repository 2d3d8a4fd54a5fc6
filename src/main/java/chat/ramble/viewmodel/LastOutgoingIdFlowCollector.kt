/*
 * Reduces each message list to a single downstream emission.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

/**
 * Map: the ID of the last outgoing message, or null. Filters directly on
 * [chat.ramble.domain.model.Message.isOutgoing].
 */
internal class LastOutgoingIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        // Scans from the end, so for [incoming A, outgoing B, outgoing C] it emits C's id; an
        // empty list or one with no outgoing message emits null.
        val lastOutgoing = value.lastOrNull { message -> message.isOutgoing }
        collector.emit(lastOutgoing?.id)
    }
}
