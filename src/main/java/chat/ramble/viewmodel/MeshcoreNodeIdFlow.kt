/*
 * Turns node-slot info into a flow of meshcore node ids, wrapping the downstream collector in
 * MeshcoreNodeIdCollector for each collect.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MeshcoreNodeIdFlow(
    private val flow: Flow<NodeSlotInfo>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(MeshcoreNodeIdCollector(collector))
    }
}
