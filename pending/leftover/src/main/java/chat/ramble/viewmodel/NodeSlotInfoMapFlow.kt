/*
 * Reshapes each node slot into a pair of its identity triple (node id, hex id, protocol) and its
 * name pair (short, long), emitting exactly one value per slot, in order.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSlotInfoMapFlow(
    private val source: Flow<ChatViewModel.NodeSlotInfo>,
) : Flow<Pair<Triple<String, String, NodeProtocol>, Pair<String, String>>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Triple<String, String, NodeProtocol>, Pair<String, String>>>,
    ) {
        source.collect { slot ->
            collector.emit(Triple(slot.nodeId, slot.hexId, slot.protocol) to Pair(slot.shortName, slot.longName))
        }
    }
}
