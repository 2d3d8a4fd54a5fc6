/*
 * Projects a node-slot stream to its network name by wrapping each collector in
 * NetworkNameFlowCollector; one name is emitted per slot value, repeats included.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mesh network name of the node slot. */
internal class NetworkNameFlow(
    private val source: Flow<NodeSlotInfo>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(NetworkNameFlowCollector(collector))
    }
}
