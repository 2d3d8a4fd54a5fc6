/*
 * Relays the node's MeshCore default scope name to the collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the node's default scope name; null without a MeshCore protocol. */
public suspend fun emitDefaultScopeName(
    collector: FlowCollector<String?>,
    nodeHex: String?,
    viewModel: ChatViewModel,
) {
    // Without a hex id, protocol or MeshCore part, one null is emitted and the flow completes; a
    // null reported by MeshCore looks the same to the collector.
    val flow: Flow<String?> = if (nodeHex != null) {
        viewModel.nodeManager.getProtocol(nodeHex)?.meshcore?.defaultScopeName
            ?: flowOf(null)
    } else {
        flowOf(null)
    }
    collector.emitAll(flow)
}
