/*
 * Manages the connection lifecycle of each node. connect and reconnect clear the node's
 * explicit-disconnect flag, tear down any current session, enforce one connection per network,
 * then reload the node and connect it. disconnect undoes this under a per-node mutex. The job,
 * handler, pending-choice and displaced-node maps are shared state: every access shown here holds
 * mapsLock and releases it in a finally block.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.Lock
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

class NodeManager(
    internal val nodeRepository: NodeRepository,
    internal val networkRepository: NetworkRepository,
    internal val channelRepository: ChannelRepository,
    internal val channelAssignmentRepository: ChannelAssignmentRepository,
    internal val networkBindingStore: NetworkBindingStore,
) {
    internal val mapsLock = Lock()
    /**
     * Keyed by node id; disconnect removes a node's entry and cancels that job.
     */
    private val nodeJobs = mutableMapOf<String, Job>()
    internal val protocolHandlers = mutableMapOf<String, ConnectedProtocol>()

    companion object

    private val pendingNetworkChoices = mutableMapOf<String, PendingNetworkChoice>()

    private val displacedByNode = mutableMapOf<String, MutableSet<String>>()

    /**
     * For a Meshtastic node, walks its channel assignments and seeds the network's PUBLIC channel
     * from the first one that uses the default one-byte key (0x01) and a standard public channel name.
     */
    internal suspend fun seedPublicChannelFromNode(
        nodeId: String,
        node: Node,
        networkId: String,
    ) {
        if (node.protocol != NodeProtocol.MESHTASTIC) return
        for (assignment in channelAssignmentRepository.getForNode(nodeId)) {
            // Assignments whose channel is no longer in the repository are skipped.
            val channel = channelRepository.getById(assignment.channelId) ?: continue
            val psk = channel.psk
            // A channel qualifies only if its key is exactly one byte equal to 1 and its name is a
            // standard public name, so a 16-byte key never matches.
            if (psk != null && psk.size == 1 && psk[0] == 1.toByte() &&
                MeshtasticPresetTable.isStandardPublicChannelName(channel.name)
            ) {
                networkRepository.setPublicChannel(networkId, channel.name, psk, assignment.slotIndex)
                // Only the first match, in the order getForNode returns, is used.
                return
            }
        }
    }

    /** Drops the pending network choice and the displaced-node record kept for this node. */
    fun discardNetworkChoice(nodeId: String) {
        mapsLock.lock()
        try {
            pendingNetworkChoices.remove(nodeId)
            displacedByNode.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }
    }

    suspend fun connect(nodeId: String) {
        nodeRepository.setExplicitDisconnect(nodeId, false)
        // A node that is already connected is left as it is; anything else is torn down first.
        if (slotForNode(nodeId)?.state?.isConnected != true) {
            // Passing false keeps the node's network binding and pending choice intact.
            disconnect(nodeId, false)
        }
        enforceSingleConnectionPerNetwork(nodeId)
        // If the node has disappeared from the repository, teardown has already happened and
        // nothing is connected.
        val node = nodeRepository.getById(nodeId) ?: return
        connectNode(node)
    }

    /**
     * Unlike connect, this always tears down the session, even one that is already connected.
     */
    suspend fun reconnect(nodeId: String) {
        nodeRepository.setExplicitDisconnect(nodeId, false)
        disconnect(nodeId, false)
        enforceSingleConnectionPerNetwork(nodeId)
        val node = nodeRepository.getById(nodeId) ?: return
        connectNode(node)
    }

    /**
     * Stops the node's protocol handler and job, closes its transport and marks it disconnected.
     * An explicit disconnect is also persisted and clears the node's network binding and pending choice.
     */
    suspend fun disconnect(nodeId: String, explicit: Boolean) {
        mutexFor(nodeId).withLock {
            mapsLock.lock()
            // Entries are removed under mapsLock, but the job is joined only after the lock is
            // released, so other map access is not blocked while the job finishes.
            val job = try {
                protocolHandlers.remove(nodeId)
                nodeJobs.remove(nodeId)
            } finally {
                mapsLock.unlock()
            }
            // The job has fully completed before the transport is closed below.
            job?.cancelAndJoin()
            // With no slot, this returns early, skipping both the explicit-disconnect handling and
            // the state update.
            val slot = slotForNode(nodeId) ?: return
            // Transport errors are ignored; the node is marked disconnected either way.
            runCatching { slot.transport?.disconnect() }
            if (explicit) {
                nodeRepository.setExplicitDisconnect(nodeId, true)
                clearBinding(nodeId)
                networkBindingStore.dropQueuedChoice(nodeId)
                discardNetworkChoice(nodeId)
            }
            nodeRepository.updateConnectionState(nodeId, ConnectionState.Disconnected)
            // The slot keeps its node, which gets explicitDisconnect = true only for explicit
            // calls, and loses its transport.
            updateSlot(nodeId) { current ->
                val node = if (explicit) current.node?.copy(explicitDisconnect = true) else current.node
                current.copy(node = node, transport = null, state = ConnectionState.Disconnected)
            }
        }
    }
}
