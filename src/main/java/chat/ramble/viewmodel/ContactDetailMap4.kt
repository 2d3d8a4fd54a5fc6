/*
 * Cold flow of id-to-name maps. Each collect subscribes to the channel list flow again and
 * converts every emission through ContactDetailMap4Collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailMap4(private val f: Flow<List<Channel>>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) = f.collect(ContactDetailMap4Collector<Any?>(collector))
}
