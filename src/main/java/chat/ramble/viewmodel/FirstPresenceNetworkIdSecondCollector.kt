/*
 * Sends the networkId of each list's first presence downstream, or null for an empty list, using
 * the same logic as FirstPresenceNetworkIdCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

class FirstPresenceNetworkIdSecondCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<List<ContactNetworkPresence>> {
    override suspend fun emit(value: List<ContactNetworkPresence>) {
        collector.emit(value.firstOrNull()?.networkId)
    }
}
