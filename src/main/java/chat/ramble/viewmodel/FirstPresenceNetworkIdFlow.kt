/*
 * Derives the network id of the first presence in each source list by wrapping the downstream
 * collector in FirstPresenceNetworkIdCollector on each collect call.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstPresenceNetworkIdFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(FirstPresenceNetworkIdCollector(collector))
    }
}
