/*
 * Handles a protocol error for a node by disconnecting it, then saving an Error state with the
 * event's message to the node repository and, if the node holds a slot, to that slot.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionState
import chat.ramble.protocol.meshtastic.ProtocolEvent

/**
 * Tear down the connection when the protocol layer signals an error.
 * Marks slot state as Error for the UI to surface.
 */
internal class DisconnectOnProtocolError(private val manager: NodeManager, private val nodeId: String, private val event: ProtocolEvent) {
    suspend operator fun invoke() {
        manager.disconnect(nodeId, false)
        val state = ConnectionState.Error((event as ProtocolEvent.Error).message)
        manager.nodeRepository.updateConnectionState(nodeId, state)
        // The repository is updated even when the node has no slot; only the slot update is
        // skipped.
        if (manager.slotForNode(nodeId) == null) return
        manager.updateSlot(nodeId) { it.copy(state = state) }
    }
}
