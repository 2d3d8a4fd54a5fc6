/*
 * Passes a protocol event for the current node to handleProtocolEvent. HandshakeComplete also sets
 * reachedReady first.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableStateFlow

internal fun NodeManager.forwardJobEvent(
    reachedReady: MutableStateFlow<Boolean>,
    currentNode: () -> Node,
    event: ProtocolEvent,
) {
    // Marks the node as ready once its handshake completes.
    if (event is ProtocolEvent.HandshakeComplete) reachedReady.value = true
    // Every event is still forwarded, including HandshakeComplete.
    handleProtocolEvent(currentNode().id, event)
}
