/*
 * Relays a node's MeshCore pathHashMode flow into the collector. When the node has no MeshCore
 * state, one null is emitted, and then collection ends.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Int?>.collectPathHashMode(nodeId: String, nodeManager: NodeManager) {
    val meshCoreState = nodeManager.getProtocol(nodeId)?.meshcore
    val source = meshCoreState?.pathHashMode ?: flowOf(null)
    emitAll(source)
}
