/*
 * Connects the protocol decoder to NodeManager. Each event goes on under the id that the shared
 * node ref holds at call time, so swapping the ref redirects later events.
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
internal class HandshakeEventHandler(
    private val reachedReady: MutableStateFlow<Boolean>,
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) {
    suspend operator fun invoke(event: ProtocolEvent) {
        // The flag is set before forwarding, so observers can see true before NodeManager handles
        // HandshakeComplete. Nothing here resets it to false.
        if (event is ProtocolEvent.HandshakeComplete) reachedReady.value = true
        nodeManager.handleProtocolEvent(currentNode.element.id, event)
    }
}
