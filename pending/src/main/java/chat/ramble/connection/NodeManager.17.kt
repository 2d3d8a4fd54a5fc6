/*
 * Coordinates the connection of each node by launching one coroutine job per node and keeping it
 * in a map. connectNode holds a per-node mutex while it checks the node's slot, whether its
 * network is inactive and whether it may connect, then launches runNodeConnection in the shared
 * scope. rebootNode sends a Meshtastic reboot and then either disconnects the node or hands it to
 * reconnectAfterSettings. reconnectAfterSettings drops the link, waits, tries connectNode again,
 * and otherwise marks the node disconnected in both the repository and its slot.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.InactiveNetworks
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.Lock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Multi-node connection coordinator.
 */
class NodeManager(
    private val nodeRepository: NodeRepository,
    private val appStateRepository: AppStateRepository,
    private val scope: CoroutineScope,
    private val debugLog: DebugLogManager,
) {
    companion object

    /**
     * Guards nodeJobs and is held only around single map reads and writes, never across the
     * launch.
     */
    private val mapsLock = Lock()

    /** Per-node job tracking. */
    private val nodeJobs = mutableMapOf<String, Job>()

    /**
     * Starts the connection job for [node] unless it has no slot, its network
     * is inactive, another node already serves its network, or a job for it
     * is still running.
     */
    private suspend fun connectNode(node: Node) {
        // Serialises concurrent connectNode calls for the same id, so the check-then-launch below
        // cannot start two jobs for one node.
        mutexFor(node.id).withLock {
            if (slotForNode(node.id) == null) return

            // The network id comes from the repository rather than the passed node; a missing node
            // or null id skips the inactive-network check.
            val networkId = nodeRepository.getById(node.id)?.networkId
            if (networkId != null && InactiveNetworks.contains(appStateRepository, networkId)) {
                debugLog.log(
                    node.id,
                    node.shortName,
                    DebugLogEntry.Direction.EVENT,
                    "Not connecting: its network is inactive",
                )
                return
            }

            if (!mayConnect(node.id)) {
                debugLog.log(
                    node.id,
                    node.shortName,
                    DebugLogEntry.Direction.EVENT,
                    "Not connecting: another node is this network's node",
                )
                return
            }

            mapsLock.lock()
            val existing: Job?
            try {
                existing = nodeJobs[node.id]
            } finally {
                mapsLock.unlock()
            }
            // A completed or cancelled job is replaced, while an active one is kept, so a repeated
            // call launches nothing.
            if (existing == null || !existing.isActive) {
                val job = scope.launch {
                    runNodeConnection(node)
                }
                mapsLock.lock()
                try {
                    nodeJobs[node.id] = job
                } finally {
                    mapsLock.unlock()
                }
            }
        }
    }

    suspend fun rebootNode(nodeId: String): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        if (node.protocol != NodeProtocol.MESHTASTIC) {
            return Result.failure(IllegalStateException("Reboot is Meshtastic-only"))
        }
        val meshtastic = getProtocol(nodeId)?.meshtastic
            ?: return Result.failure(IllegalStateException("Not connected"))

        meshtastic.reboot(1)

        // A node the user disconnected on purpose stays disconnected after the reboot.
        if (node.userExplicitlyDisconnected) {
            disconnect(nodeId, false)
        } else {
            reconnectAfterSettings(nodeId)
        }
        return Result.success(Unit)
    }

    /**
     * Drops the link, waits for the device to come back and reconnects it;
     * if that doesn't succeed within the timeout the node is marked
     * disconnected.
     */
    suspend fun reconnectAfterSettings(nodeId: String) {
        disconnect(nodeId, false)
        // Waits two seconds after disconnecting before the first reconnect attempt.
        delay(2000L)

        var reconnected = false
        // connectNode only launches the job, so reconnected becomes true even when one of its
        // checks returns early, not only when the link is back up.
        withTimeoutOrNull(30000L) {
            // A missing node leaves reconnected false, so the node falls through to being marked
            // disconnected.
            val node = nodeRepository.getById(nodeId) ?: return@withTimeoutOrNull
            connectNode(node)
            reconnected = true
        }
        if (reconnected) return

        nodeRepository.updateConnectionState(nodeId, ConnectionState.Disconnected)
        // The slot is updated only while the node still has one.
        if (slotForNode(nodeId) != null) {
            updateSlot(nodeId) { it.copy(state = ConnectionState.Disconnected) }
        }
    }
}
