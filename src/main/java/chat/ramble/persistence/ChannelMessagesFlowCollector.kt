/*
 * Converts channel entity lists to Messages, with one downstream emission per upstream list.
 */
package chat.ramble.persistence

import chat.ramble.db.MessageEntity
import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector

class ChannelMessagesFlowCollector(private val downstream: FlowCollector<List<Message>>) : FlowCollector<List<MessageEntity>> {

    /**
     * Example: query rows [m3, m2, m1] are emitted as [m1, m2, m3]; entities whose conversion
     * yields null are left out.
     */
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(
            // Rows are emitted in reverse of the query order.
            value.asReversed().mapNotNull { it.toMessageOrNull() },
        )
    }
}
