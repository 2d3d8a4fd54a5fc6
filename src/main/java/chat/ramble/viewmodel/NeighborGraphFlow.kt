/*
 * A Flow that maps every edge list from source into a NeighborGraph; each collect call starts a
 * new collection of source.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NeighborGraphFlow(
    private val source: Flow<List<NeighborEdge>>,
) : Flow<NeighborGraph> {

    override suspend fun collect(collector: FlowCollector<NeighborGraph>) {
        source.collect(NeighborGraphCollector(collector))
    }
}
