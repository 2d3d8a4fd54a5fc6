/*
 * Adapts a flow of DM message entities into Message lists, building a new converting collector on
 * each collect call.
 */
package chat.ramble.persistence

import chat.ramble.db.MessageEntity
import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream query result lists to domain types.
 */
class DmMessagesFlow(private val upstream: Flow<List<MessageEntity>>) : Flow<List<Message>> {

    override suspend fun collect(collector: FlowCollector<List<Message>>) = upstream.collect(DmMessagesFlowCollector(collector))
}
