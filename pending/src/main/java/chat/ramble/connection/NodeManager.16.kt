/*
 * Coordinates per-node connections: it holds each node's protocol handler, checks silent links
 * with a ping-and-wait probe, and settles which node may connect on a shared network. The maps are
 * touched only under the plain mapsLock, which is released before any suspension. activeNodeLock
 * is a coroutine Mutex because the active-node decision spans suspending repository calls. A
 * failed probe leads to disconnect and then connectNode for that node.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.Transport
import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NodeManager(
    private val nodeRepository: NodeRepository,
    private val appStateRepository: AppStateRepository,
    private val scope: CoroutineScope,
    private val debugLog: DebugLogManager,
) {
    /** Guards [protocolHandlers] and [probingNodes]. */
    private val mapsLock = Lock()

    /** Serializes the read-decide-write in [mayConnect]. */
    private val activeNodeLock = Mutex()

    /** Per-node protocol handlers. */
    private val protocolHandlers = mutableMapOf<String, ConnectedProtocol>()

    /** Node IDs with a liveness probe in flight. */
    private val probingNodes = mutableSetOf<String>()

    /**
     * Sends a liveness ping over the node's link and waits up to 10s for data
     * to arrive after it. No reply → force-disconnect and reconnect the node.
     */
    internal suspend fun probeLink(node: Node, transport: Transport) {
        // One probe at a time per node.
        mapsLock.lock()
        // add returns false when an ID is already present, so a concurrent second probe for the
        // same node returns early without touching the in-flight one.
        val added = try {
            probingNodes.add(node.id)
        } finally {
            mapsLock.unlock()
        }
        if (!added) return
        // The finally block clears the probing mark on every exit, including early returns,
        // timeout and cancellation, so later probes for this node are not blocked for good.
        try {
        mapsLock.lock()
        val handler = try {
            protocolHandlers[node.id]
        } finally {
            mapsLock.unlock()
        } ?: return
        // The snapshot is taken before the ping, so only data arriving after it can raise the
        // timestamp above this value.
        val beforeMs = transport.lastDataReceivedMs
        // Meshtastic is tried first, then meshcore; if neither handler exists the result is false.
        // Cancellation is rethrown so the coroutine stops, while other send errors count as not
        // pinged and skip the reconnect.
        val pinged = try {
            handler.meshtastic?.sendLivenessPing()
                ?: handler.meshcore?.sendLivenessPing()
                ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!pinged) return

        // Any data received after the ping counts as the reply.
        val answered = withTimeoutOrNull(10_000L) {
            // Polls every 100 ms; e.g. with beforeMs 5000 and data stamped 5300, the loop exits
            // and answered is true, while ten silent seconds make it null.
            while (transport.lastDataReceivedMs <= beforeMs) delay(100L)
            true
        }
        if (answered != true) {
            debugLog.log(node.id, node.shortName, DebugLogEntry.Direction.EVENT,
                "Link silent: no reply to liveness ping in 10s (${(currentTimeMs() - beforeMs) / 1000}s since last data), forcing reconnect")
            // The link is torn down before connectNode so the reconnect starts fresh.
            disconnect(node.id, false)
            connectNode(node)
        }
        } finally {
            mapsLock.lock()
            try {
                probingNodes.remove(node.id)
            } finally {
                mapsLock.unlock()
            }
        }
    }

    /** Launches the foreground reconnect pass in [scope]. */
    fun triggerForegroundReconnect() {
        scope.launch {
            foregroundReconnect()
        }
    }

    /**
     * May this connect proceed? Yes if the node's network has no active node
     * yet (first wins), it's already the active one, or the stored active node
     * no longer belongs to this network; in the first and last case the node
     * becomes the active one. Unknown nodes or networks: always yes.
     * Serialized via [activeNodeLock].
     */
    internal suspend fun mayConnect(nodeId: String): Boolean {
        // The node's own network is looked up outside the mutex; only the active-node read and
        // write are serialized.
        val networkId = nodeRepository.getById(nodeId)?.networkId ?: return true
        val key = AppStateKeys.activeNode(networkId)
        return activeNodeLock.withLock {
            val active = appStateRepository.get(key)
            when {
                active == nodeId -> true
                active == null -> { appStateRepository.set(key, nodeId); true }
                // Stored active node is gone or on another network: take over.
                nodeRepository.getById(active)?.networkId != networkId -> {
                    appStateRepository.set(key, nodeId); true
                }
                else -> false // another active node
            }
        }
    }

}
