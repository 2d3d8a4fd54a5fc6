/*
 * Relays the auto-add flow from a node's MeshCore protocol state into the collector.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<MeshCoreAutoAdd?>.collectAutoAdd(
    nodeId: String,
    nodeManager: NodeManager,
) {
    // The protocol is looked up once, when collection starts, so state that appears later is not
    // picked up.
    val meshCoreState = nodeManager.getProtocol(nodeId)?.meshcore
    // Without MeshCore state, a single null is emitted and collection completes.
    val source = meshCoreState?.autoAdd ?: flowOf(null)
    emitAll(source)
}
