/*
 * Projects a node-slot stream to (networkId, protocol) pairs via NetworkIdProtocolFlowCollector,
 * so both fields always come from the same slot value.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkIdProtocolFlow(
    private val source: Flow<NodeSlotInfo>,
) : Flow<Pair<String, NodeProtocol>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, NodeProtocol>>) {
        source.collect(NetworkIdProtocolFlowCollector(collector))
    }
}
