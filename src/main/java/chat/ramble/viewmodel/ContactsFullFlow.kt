/*
 * Relays a node's MeshCore contactsFull flow into the collector. Nodes without MeshCore state
 * yield one false, and then collection ends.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Boolean>.collectContactsFull(nodeId: String, nodeManager: NodeManager) {
    val meshCoreState = nodeManager.getProtocol(nodeId)?.meshcore
    val source = meshCoreState?.contactsFull ?: flowOf(false)
    emitAll(source)
}
