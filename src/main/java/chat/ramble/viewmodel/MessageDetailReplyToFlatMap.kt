/*
 * Looks up the replied-to message once per upstream message and relays it as a single emission, so
 * changes to that message later on are not observed here.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the message that the given message replies to, or null. */
class MessageDetailReplyToFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // A null or non-Message value fails this cast.
        val replyToId = (value as Message).replyToId
        val flow: Flow<Any?> = if (replyToId == null) {
            flowOf(null)
        } else {
            flowOf(viewModel.messageRepository.getById(replyToId))
        }
        collector.emitAll(flow)
    }
}
