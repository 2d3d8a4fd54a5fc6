/*
 * Turns each upstream node into a neighbour-edge flow and relays every emission to the collector,
 * so one call suspends until that flow completes or is cancelled.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the neighbour edges of the node's network, or an empty list when there is none. */
class MessageDetailNeighborEdgesFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // A missing node, network or network id all lead to one empty list.
        val node = value as Node?
        val flow = node?.network?.id?.let { viewModel.contactRepository.observeNeighborEdges(it) }
            ?: flowOf(emptyList())
        collector.emitAll(flow)
    }
}
