/*
 * Keeps only the ping items of each emitted chat item list and hands them to the wrapped collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPingsCollector<T>(private val downstream: FlowCollector<List<ChatItem.Ping>>) : FlowCollector<List<ChatItem>> {
    override suspend fun emit(value: List<ChatItem>): Unit = downstream.emit(value.filterIsInstance<ChatItem.Ping>())
}
