/*
 * Exposes the source as a flow of Ping lists by handing each emitted chat item list to a
 * ContactDetailPingsCollector that wraps the downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPingsFlow(private val upstream: Flow<List<ChatItem>>) : Flow<List<ChatItem.Ping>> {
    override suspend fun collect(collector: FlowCollector<List<ChatItem.Ping>>) = upstream.collect(ContactDetailPingsCollector<Any?>(collector))
}
