/*
 * Relays the repository's reply flow for each upstream message id to the collector, suspending
 * until that flow completes or is cancelled.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Emits the replies to the given message. */
class MessageDetailRepliesFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // A null value fails this cast.
        val message = value as Message
        val flow = viewModel.messageRepository.observeReplies(message.id)
        collector.emitAll(flow)
    }
}
