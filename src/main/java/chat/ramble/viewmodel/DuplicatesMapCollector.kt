/*
 * Turns each message list from the source into the other messages in the same duplicate run as one
 * message, and passes that list downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.util.MessageDuplicates
import kotlinx.coroutines.flow.FlowCollector

/** Collector half of [DuplicatesFlow]; maps each emitted message list to the others in [message]'s run. */
internal class DuplicatesMapCollector(
    private val collector: FlowCollector<List<Message>>,
    private val message: Message,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        // othersInRun always receives the list in timestampMs order, whatever order the source
        // emitted it in.
        collector.emit(MessageDuplicates.othersInRun(value.sortedBy { it.timestampMs }, message.id))
    }
}
