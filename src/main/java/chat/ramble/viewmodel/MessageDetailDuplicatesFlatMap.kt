/*
 * Selects the conversation the upstream message belongs to and relays the flow derived from it to
 * the collector. A channel id takes precedence over a direct-message contact id. With neither, one
 * empty list is emitted.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the duplicates of the message from its channel or, failing that, its direct conversation. */
class MessageDetailDuplicatesFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val message = value as Message
        val messages = message.channelId?.let { viewModel.messageRepository.observeForChannel(it) }
            ?: message.dmContactId?.let { viewModel.messageRepository.observeForDm(it) }
        val flow: Flow<Any?> = if (messages == null) {
            flowOf(emptyList<Message>())
        } else {
            // Both the conversation flow and the original message go to this wrapper, and its
            // emissions are what the collector receives.
            DuplicatesFlow(messages, message)
        }
        collector.emitAll(flow)
    }
}
