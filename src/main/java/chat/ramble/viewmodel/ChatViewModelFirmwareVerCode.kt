/*
 * Relays the node's MeshCore firmware version code to the collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the node's firmware version code; 0 without a MeshCore protocol. */
public suspend fun emitFirmwareVerCode(
    collector: FlowCollector<Int?>,
    nodeHex: String?,
    viewModel: ChatViewModel,
) {
    // A missing hex id, protocol or MeshCore part yields a single 0, so the collector cannot tell
    // an absent node from a reported code of 0.
    val flow: Flow<Int> = if (nodeHex != null) {
        viewModel.nodeManager.getProtocol(nodeHex)?.meshcore?.firmwareVerCode
            ?: flowOf(0)
    } else {
        flowOf(0)
    }
    collector.emitAll(flow)
}
