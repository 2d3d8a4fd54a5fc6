/*
 * Routes decoded protocol events to NodeManager, keyed by the current node's id, which is read
 * fresh from the shared ref on every call.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.meshtastic.ProtocolEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Forwards each decoded [ProtocolEvent] to
 * [NodeManager.handleProtocolEvent], first setting [reachedReady]
 * to `true` on the `HandshakeComplete` event.
 */
internal class MeshCoreHandshakeEventHandler(
    private val reachedReady: MutableStateFlow<Boolean>,
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) {
    suspend operator fun invoke(event: ProtocolEvent) {
        // Once set, the readiness flag stays true here. It is raised ahead of the forward, so
        // watchers may react before NodeManager sees the event.
        if (event is ProtocolEvent.HandshakeComplete) reachedReady.value = true
        nodeManager.handleProtocolEvent(currentNode.element.id, event)
    }
}
