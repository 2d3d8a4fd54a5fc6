/*
 * One session of a node's connection, run by runConnectNodeJob for each pass. It opens the
 * transport, builds the protocol for the node's NodeProtocol over it and holds it as the node's
 * ConnectedProtocol, marks the node connected and syncing, forwards the protocol's events to the
 * manager, and runs the protocol until the transport's byte stream ends. A link that ends on its
 * own is reported as an error so the job reconnects; a link that drops before the handshake
 * completed is also reported through onDropped.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportConnectException
import chat.ramble.util.currentTimeMs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Runs one session of [node] over [transport] and returns when it ends. Throws when the link fails
 * or is lost, after calling [onDropped] if the link was up but the handshake had not completed.
 */
@Suppress("UnusedReceiverParameter")
internal suspend fun CoroutineScope.runSession(
    transport: Transport,
    onDropped: () -> Unit,
    manager: NodeManager,
    node: Node,
    handshakeComplete: MutableStateFlow<Boolean>,
) {
    // A failed connect is not a drop: the link never came up.
    transport.connect()
    try {
        coroutineScope {
            // Event handlers and readers read the node through this ref.
            val currentNode = Ref.ObjectRef<Node>().apply { element = node }
            val protocol = manager.createProtocol(node, transport, currentNode)
            manager.mapsLock.lock()
            try {
                manager.protocolHandlers[node.id] = protocol
            } finally {
                manager.mapsLock.unlock()
            }
            val connected = ConnectionState.Connected(currentTimeMs())
            manager.nodeRepository.updateConnectionState(node.id, connected)
            // Syncing until the handshake completes, which keeps the backlog from notifying.
            manager.updateSlot(node.id) { it.copy(transport = transport, state = connected, isSyncing = true) }
            manager.debugLog.log(node.id, node.shortName, DebugLogEntry.Direction.EVENT, "Connected")

            // The collectors subscribe before the protocol starts, so no early event is missed.
            protocol.meshtastic?.let { p ->
                val onEvent = HandshakeEventHandler(handshakeComplete, manager, currentNode)
                launch(start = CoroutineStart.UNDISPATCHED) { p.events.collect { onEvent(it) } }
                p.start(this)
            }
            protocol.meshcore?.let { p ->
                val onEvent = MeshCoreHandshakeEventHandler(handshakeComplete, manager, currentNode)
                launch(start = CoroutineStart.UNDISPATCHED) { p.events.collect { onEvent(it) } }
                p.start(this, currentNode.element.meshcoreContactsSince)
            }
            protocol.aprs?.let { p ->
                launch(start = CoroutineStart.UNDISPATCHED) {
                    p.events.collect { manager.forwardJobEvent(handshakeComplete, { currentNode.element }, it) }
                }
                // A changed station (callsign, symbol, status) is announced again.
                launch {
                    AprsTxStationFlow(manager.aprsIdentities.byNetwork, manager, currentNode)
                        .distinctUntilChanged()
                        .drop(1)
                        .collect { station -> if (station != null) announceStationBlock(p, station) }
                }
                p.start(this)
            }
            // The protocol returns once the transport's byte stream has ended.
            if (!transport.isConnected) {
                throw TransportConnectException("Connection to ${node.displayName} was lost")
            }
            coroutineContext.cancelChildren()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!handshakeComplete.value) onDropped()
        throw e
    }
}
