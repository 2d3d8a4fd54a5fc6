/*
 * Forwards the networkName of every incoming NodeSlotInfo downstream, unfiltered, so an identical
 * name arriving twice is emitted twice.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.FlowCollector

/** Mesh network name of the node slot. */
internal class NetworkNameFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<NodeSlotInfo> {
    override suspend fun emit(value: NodeSlotInfo) {
        collector.emit(value.networkName)
    }
}
