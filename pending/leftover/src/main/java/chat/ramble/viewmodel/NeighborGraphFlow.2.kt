/*
 * Adapts any upstream flow into a flow of NeighborGraph values, wrapping the downstream collector
 * in a new NeighborGraphFlowCollector on every collection.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NeighborGraphFlow<T>(private val upstream: Flow<T>) : Flow<NeighborGraph> {
    override suspend fun collect(collector: FlowCollector<NeighborGraph>) {
        upstream.collect(NeighborGraphFlowCollector(collector))
    }
}
