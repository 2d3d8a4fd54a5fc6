/*
 * Derives the first presence's network id for each source list, as FirstPresenceNetworkIdFlow
 * does, but routes it through FirstPresenceNetworkIdSecondCollector on each collect.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstPresenceNetworkIdSecondFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(FirstPresenceNetworkIdSecondCollector(collector))
    }
}
