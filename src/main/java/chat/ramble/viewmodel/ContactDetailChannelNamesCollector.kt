/*
 * Turns each emitted channel list into an id-to-name map. If two channels share an id, associate
 * keeps the last one's name.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailChannelNamesCollector<T>(private val downstream: FlowCollector<Map<String, String>>) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>): Unit = downstream.emit(value.associate { channel -> channel.id to channel.name })
}
