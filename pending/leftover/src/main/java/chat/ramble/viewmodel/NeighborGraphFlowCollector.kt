/*
 * Builds a NeighborGraph from each upstream value, which is expected to be a list of
 * PathReception, and emits the graph downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PathReception
import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.FlowCollector

internal class NeighborGraphFlowCollector<T>(
    private val collector: FlowCollector<NeighborGraph>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast checks only that value is a List; element types are not verified here.
        @Suppress("UNCHECKED_CAST")
        val receptions = value as List<PathReception>
        val graph = NeighborGraph(receptions)
        collector.emit(graph)
    }
}
