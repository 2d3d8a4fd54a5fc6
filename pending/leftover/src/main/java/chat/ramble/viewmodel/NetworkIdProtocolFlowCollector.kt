/*
 * Builds one Pair per incoming NodeSlotInfo and emits it downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkIdProtocolFlowCollector(
    private val collector: FlowCollector<Pair<String, NodeProtocol>>,
) : FlowCollector<NodeSlotInfo> {
    override suspend fun emit(value: NodeSlotInfo) {
        // Order is networkId first and protocol second; consumers reading first and second depend
        // on it.
        val networkIdProtocol = Pair(value.networkId, value.protocol)
        collector.emit(networkIdProtocol)
    }
}
