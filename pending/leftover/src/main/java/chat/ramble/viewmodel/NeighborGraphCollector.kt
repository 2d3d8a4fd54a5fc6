/*
 * Builds a new NeighborGraph from every incoming presence list and emits it, including for an
 * empty list, so no graph is reused between emissions.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.FlowCollector

class NeighborGraphCollector(
    private val collector: FlowCollector<NeighborGraph>,
) : FlowCollector<List<ContactNetworkPresence>> {
    override suspend fun emit(value: List<ContactNetworkPresence>) {
        collector.emit(NeighborGraph(value))
    }
}
