/*
 * Turns each emitted edge list into a NeighborGraph and forwards it, suspending until the wrapped
 * collector has taken it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.FlowCollector

internal class NeighborGraphCollector(private val collector: FlowCollector<NeighborGraph>) : FlowCollector<List<NeighborEdge>> {

    override suspend fun emit(value: List<NeighborEdge>) {
        collector.emit(value.toNeighborGraph())
    }
}
