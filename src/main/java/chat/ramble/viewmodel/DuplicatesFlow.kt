/*
 * Wraps a message-list flow so each emitted list becomes the duplicates of one message, by handing
 * the source a DuplicatesMapCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a message-list source to the duplicate-list flow of [message],
 * re-deriving the set whenever the source emits.
 */
internal class DuplicatesFlow(
    private val source: Flow<List<Message>>,
    private val message: Message,
) : Flow<List<Message>> {
    /**
     * Every collect starts a new collection of the source, with nothing cached.
     */
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(DuplicatesMapCollector(collector, message))
    }
}
