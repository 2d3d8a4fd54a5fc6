/*
 * Cold flow of id-to-name maps. Each collect subscribes to the channel list flow again and
 * converts every emission through ContactDetailChannelNamesCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailChannelNamesFlow(private val upstream: Flow<List<Channel>>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) = upstream.collect(ContactDetailChannelNamesCollector<Any?>(collector))
}
