/*
 * Sends the networkId of each incoming list's first presence downstream, or null when the list is
 * empty, once per list.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

class FirstPresenceNetworkIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<List<ContactNetworkPresence>> {
    override suspend fun emit(value: List<ContactNetworkPresence>) {
        collector.emit(value.firstOrNull()?.networkId)
    }
}
