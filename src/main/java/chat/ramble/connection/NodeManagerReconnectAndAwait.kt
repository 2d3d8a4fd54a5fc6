/*
 * Marks a stored node as reconnecting, reconnects it, waits for a matching slot, then sets the
 * caller's flag.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionState
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun NodeManager.reconnectAndAwait(nodeId: String, reconnected: Ref.BooleanRef) {
    val node = nodeRepository.getById(nodeId) ?: return
    nodeRepository.updateConnectionState(nodeId, ConnectionState.Reconnecting)
    if (slotForNode(nodeId) != null) {
        updateSlot(nodeId) { it.copy(state = ConnectionState.Reconnecting) }
    }
    connectNode(node)
    // Suspends until slots emits a value matching this node, so reconnected is set only
    // afterwards.
    slots.first { it.hasConnectedSlot(nodeId) }
    reconnected.element = true
}
