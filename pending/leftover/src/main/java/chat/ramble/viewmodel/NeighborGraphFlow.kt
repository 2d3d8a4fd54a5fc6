/*
 * Turns each presence list from the source into a NeighborGraph, and every collect call subscribes
 * to the source anew through a NeighborGraphCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NeighborGraphFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<NeighborGraph> {
    override suspend fun collect(collector: FlowCollector<NeighborGraph>) {
        source.collect(NeighborGraphCollector(collector))
    }
}
