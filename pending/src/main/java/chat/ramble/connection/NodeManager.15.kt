/*
 * Keeps one connection slot per node in a state flow and drives reconnects and parameter changes
 * across those slots. Parameter updates close a live or failed connection, persist the new params,
 * rewrite the slot's node in place and then reconnect from the stored copy. The foreground
 * reconnect and the stale check each walk a snapshot of the slot list and launch or await connects
 * per node. The job map is read only under mapsLock, while the slot list is read through plain
 * value snapshots.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.protocol.Transport
import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import chat.ramble.util.isAndroid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Manages multiple simultaneous node connections.
 *
 * Each node has its own connection slot holding its [Transport] connection.
 *
 * Thread safety: The per-node job map is guarded by [mapsLock].
 */
class NodeManager(
    private val nodeRepository: NodeRepository,
    private val scope: CoroutineScope,
    private val debugLog: DebugLogManager,
    private val appForegroundTracker: AppForegroundTracker = AppForegroundTracker(),
) {
    companion object

    /**
     * Readers take `.value` snapshots, so a list read at the start of a loop can differ from one
     * read later in the same pass.
     */
    private val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())
    private val mapsLock = Lock()
    /**
     * Keyed by node id; here it is read only in reconnectDisconnectedNodes, while mapsLock is
     * held.
     */
    private val nodeJobs = mutableMapOf<String, Job>()

    /**
     * Update connection-type-specific settings for a node.
     * Fails when the node is unknown or the new params are of a different
     * connection type. An active or failed connection is closed first and
     * re-established afterwards unless the user explicitly disconnected.
     *
     * @param displayName The display name derived from the new connection params.
     */
    suspend fun updateConnectionParams(
        nodeId: String,
        params: ConnectionParams,
        displayName: String,
    ): Result<Unit> {
        // A missing slot and a slot with no node both fail with the same message, before anything
        // is closed or written.
        val slot = slotForNode(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
        val existingNode = slot.node ?: return Result.failure(IllegalStateException("Node not found"))

        val oldParams = existingNode.connectionParams
        // Only the runtime class is compared, so Tcp to Tcp with a new host passes, while Tcp to
        // Ble fails with no disconnect and no database write.
        val connectionTypeChanged = oldParams::class != params::class
        if (connectionTypeChanged) {
            return Result.failure(IllegalStateException("Connection type mismatch"))
        }

        // Remember whether the user explicitly chose to stay disconnected.
        val wasExplicitlyDisconnected = existingNode.userExplicitlyDisconnected

        // An Error state also counts, so a failed connection is closed before the params change.
        val needsDisconnect = slot.state.isActive || slot.state is ConnectionState.Error
        // Read from the node as it was before the disconnect call, so reconnecting depends on the
        // user's earlier choice.
        val shouldReconnect = !wasExplicitlyDisconnected

        if (needsDisconnect) {
            // Runs before the repository write, while the slot still holds the old params.
            disconnect(nodeId, explicit = false)
        }

        // Persist new params to the database
        nodeRepository.updateConnectionParams(nodeId, params, displayName)

        // Update the node in place.  Keep the same slot so
        // the user-facing node ID doesn't change.
        updateSlot(nodeId) { s ->
            s.copy(
                node = s.node?.copy(
                    longName = displayName,
                    connectionParams = params,
                ),
            )
        }

        // Only the explicit-disconnect flag decides this, so an idle node that needed no
        // disconnect is still connected after the update.
        if (shouldReconnect) {
            // Re-fetch the node so the reconnect uses the stored params.
            val updatedNode = nodeRepository.getById(nodeId)
            // If the repository returns null, no connect is attempted, yet the result is still
            // success.
            if (updatedNode != null) {
                connectNode(updatedNode)
            }
        }

        return Result.success(Unit)
    }

    /**
     * Set whether a node should auto-connect on app launch.
     */
    suspend fun setAutoConnect(nodeId: String, enabled: Boolean) {
        // An unknown node id returns silently.
        val slot = slotForNode(nodeId) ?: return
        // Sync explicitDisconnect to keep DB consistent
        val isConnecting =
            slot.state is ConnectionState.Connecting ||
                slot.state is ConnectionState.Reconnecting
        // Disconnect only when disabling during Connecting or Reconnecting. For example,
        // enabled=false on a Connected node only stores the flag, and its connection stays up.
        if (!enabled && isConnecting) {
            disconnect(nodeId, explicit = true)
        } else {
            nodeRepository.setExplicitDisconnect(nodeId, !enabled)
        }
        // Both branches end here, so the in-memory node always carries userExplicitlyDisconnected
        // = !enabled.
        updateSlot(nodeId) { s ->
            val currentSlot = s.node ?: return@updateSlot s
            s.copy(node = currentSlot.copy(userExplicitlyDisconnected = !enabled))
        }
    }

    /**
     * Called when the app returns to the foreground.
     *
     * Attempts to reconnect any node that:
     * - has no active connection state and no active connection job
     * - was not explicitly disconnected by the user
     * - has no active peer on the same network
     *
     * Each node is fetched fresh from the database so the reconnect uses the node's
     * latest connection parameters.
     */
    suspend fun reconnectDisconnectedNodes() {
        // Checks run against this snapshot, but the peer check reads the live list again.
        val slotsSnapshot = _slots.value
        for (slot in slotsSnapshot) {
            val snapshot = slot.node ?: continue
            if (snapshot.userExplicitlyDisconnected) continue

            // Check global slot state AND lifecycle job (lock-protected)
            if (slot.state.isActive) continue
            // The lock covers only the map read, not connectNode.
            mapsLock.lock()
            val job = try {
                nodeJobs[snapshot.id]
            } finally {
                mapsLock.unlock()
            }
            // A job that exists but has finished does not block the reconnect.
            if (job != null && job.isActive) continue

            // Fetch fresh copy — params may have been updated since last check
            val freshNode = nodeRepository.getById(snapshot.id) ?: continue
            // Checked again because the stored flag may differ from the slot's copy.
            if (freshNode.userExplicitlyDisconnected) continue

            // Skip if a peer from the same network is already active (shared transport)
            val networkId = freshNode.networkId
            if (networkId != null) {
                // For example, if A and B share networkId N and A is active, B is skipped. A null
                // networkId never skips.
                val peerActive = _slots.value.any { other ->
                    other.node?.id != freshNode.id &&
                        other.node?.networkId == networkId &&
                        other.state.isActive
                }
                if (peerActive) continue
            }

            debugLog.log(snapshot.id, snapshot.shortName, DebugLogEntry.Direction.EVENT,
                "Foreground reconnect triggered")
            connectNode(freshNode)
        }
    }

    /**
     * Returns the stale-connection threshold for [node], or `null` when the
     * stale-connection detector should skip this node.
     */
    private fun staleThresholdMs(node: Node): Long? {
        // APRS nodes are never stale-checked, whatever their params.
        if (node.protocol == NodeProtocol.APRS) return null
        // Serial nodes and non-Android BLE nodes get null, so they are skipped.
        return when (node.connectionParams) {
            is ConnectionParams.Ble -> if (isAndroid()) 60_000L else null
            is ConnectionParams.Tcp -> 180_000L
            is ConnectionParams.Serial -> null
            is ConnectionParams.MultiNode -> 180_000L
        }
    }

    /**
     * Looks only at connected slots with a transport. A liveness probe, if one is needed, takes
     * the place of the threshold check for that pass.
     */
    suspend fun reconnectStaleConnections() {
        val now = currentTimeMs()
        for (s in _slots.value) {
            val node = s.node ?: continue
            if (!s.state.isConnected) continue
            val conn = s.transport ?: continue
            val lastReceived = conn.lastDataReceivedMs

            // Active liveness probe for connected desktop BLE nodes that haven't
            // received data in >60s, instead of waiting for the stale threshold.
            if (needsLivenessProbe(node) && lastReceived > 0L && now - lastReceived > 60_000L) {
                // For example, a foreground desktop Meshtastic BLE node with its last data 75 s
                // ago gets a probe. Desktop BLE has no stale threshold, so the probe is its only
                // check.
                scope.launch { livenessProbe(node, conn) }
                continue
            }

            val thresholdMs = staleThresholdMs(node) ?: continue
            // A value of zero or less means no data has been received yet, and the node is never
            // treated as stale.
            if (lastReceived <= 0L) continue
            val elapsed = now - lastReceived
            // For example, a TCP node with its last data 200 s ago gives 200_000 > 180_000, so it
            // is logged as 200s and a reconnect is forced.
            if (elapsed > thresholdMs) {
                debugLog.log(node.id, node.shortName, DebugLogEntry.Direction.EVENT,
                    "Stale connection detected (${elapsed / 1000}s since last data), forcing reconnect")
                // Launched in scope, so the loop goes on without waiting for the reconnect.
                scope.launch { forceReconnect(node) }
            }
        }
    }

    /** Returns true when the node is eligible for an active liveness probe. */
    private fun needsLivenessProbe(node: Node): Boolean =
        !isAndroid() &&
            node.connectionParams is ConnectionParams.Ble &&
            (node.protocol == NodeProtocol.MESHTASTIC || node.protocol == NodeProtocol.MESHCORE) &&
            appForegroundTracker.isInForeground

}
