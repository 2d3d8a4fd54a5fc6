/*
 * Keeps the app's view of connected nodes: a state-flow list of connection slots plus lock-guarded
 * per-node maps of protocol handlers, SNR sample queues and stale-check jobs. removeNode tears a
 * node down in a set order: disconnect, then delete its persisted rows, then clear its in-memory
 * entries, then drop its slot. Channel watching and app-channel refresh go through the optional
 * multi-node manager and do nothing without one.
 */
package chat.ramble.connection

import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.Lock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.collections.ArrayDeque

/**
 * With multiNodeManager left null, watchesChannels returns false, which makes adoptNetworkChannels
 * and refreshAppChannels do nothing.
 */
class NodeManager(
    private val nodeRepository: NodeRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val multiNodeManager: MultiNodeManager? = null,
) {
    /**
     * Changed only through update, which applies each filter atomically to the current list.
     */
    private val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())
    /**
     * One lock covers protocolHandlers, snrStaleJobs and snrSamples together; every access pairs
     * lock with unlock in a finally block.
     */
    private val mapsLock = Lock()
    private val protocolHandlers = mutableMapOf<String, ConnectedProtocol>()
    private val snrStaleJobs = mutableMapOf<String, Job>()
    /**
     * Per node id, a deque of Long/Float pairs.
     */
    private val snrSamples = mutableMapOf<String, ArrayDeque<Pair<Long, Float>>>()
    /**
     * Exposed read-only as a Flow; starts as an empty set.
     */
    val channelWatchNodeIds: Flow<Set<String>> = MutableStateFlow(emptySet())

    suspend fun removeNode(nodeId: String) {
        // Runs before any deletion, so the node is disconnected while its rows still exist.
        disconnect(nodeId, explicit = true)
        contactRepository.deletePresenceForNode(nodeId)
        nodeRepository.delete(nodeId)
        channelAssignmentRepository.deleteForNode(nodeId)
        // Comes after deleteForNode, so channels referenced only by the removed node's assignments
        // are already unreferenced here.
        channelRepository.deleteOrphans()
        activityRepository.deleteForNode(nodeId)

        // Clear DM routes from deleted node
        contactRepository.clearDmRouteForNode(nodeId)

        // Clear SNR data from deleted node
        mapsLock.lock()
        try {
            // Cancelling the job stops it from running later for a node whose samples are being
            // removed.
            snrStaleJobs.remove(nodeId)?.cancel()
            snrSamples.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }

        // Slots whose node is null are kept, because null never equals nodeId.
        _slots.update { slots -> slots.filterNot { it.node?.id == nodeId } }
    }

    /**
     * Get the protocol handler for the given node, if connected.
     */
    fun getProtocol(nodeId: String): ConnectedProtocol? {
        mapsLock.lock()
        try {
            // Null when the node has no registered handler.
            return protocolHandlers[nodeId]
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * Whether the multi-node manager watches channels through [nodeId]. False without a
     * multi-node manager or for an unknown node.
     */
    suspend fun watchesChannels(nodeId: String): Boolean {
        val mgr = multiNodeManager ?: return false
        val node = nodeRepository.getById(nodeId) ?: return false
        return mgr.watchesChannels(node)
    }

    /**
     * Whether [node]'s protocol exposes a native channel list this app can read
     * and write directly: true for a MeshCore connection that isn't multi-node.
     */
    fun supportsLiveChannels(node: Node): Boolean =
        node.protocol == NodeProtocol.MESHCORE
            && node.connectionParams !is ConnectionParams.MultiNode

    /**
     * Grant [nodeId] the channels of [networkId] it doesn't hold yet, each at the first
     * free slot, if the node watches channels. Channels of another protocol or without a
     * PSK are skipped; stops once no slot is free.
     */
    internal suspend fun adoptNetworkChannels(nodeId: String, networkId: String) {
        if (!watchesChannels(nodeId)) return
        // Fetched again because the node's protocol is compared against each channel below.
        val node = nodeRepository.getById(nodeId) ?: return
        val assignments = channelAssignmentRepository.getForNode(nodeId)
        // Both sets are mutable, so a channel or slot taken earlier in this loop is not handed out
        // twice.
        val held = assignments.map { it.channelId }.toMutableSet()
        val usedSlots = assignments.map { it.slotIndex }.toMutableSet()
        val networkChannels = networkChannelRepository.getAll()
            .filter { it.networkId == networkId }
        var changed = false
        for (networkChannel in networkChannels) {
            // A held channel keeps its existing slot.
            if (networkChannel.channelId in held) continue                    // already present
            val channel = channelRepository.getById(networkChannel.channelId) ?: continue
            if (channel.protocol != node.protocol || channel.psk == null) continue
            // Candidate slots run from 1 to 63, so slot 0 is never assigned. With slots 1, 2 and 5
            // used, the first channel gets 3 and the next gets 4. Once none is free, break ends
            // the loop, since every later channel would find none too.
            val slot = (1 until 64).firstOrNull { it !in usedSlots } ?: break
            // The assignment id comes from the node id and the slot; the last flag is always false
            // here.
            channelAssignmentRepository.upsert(
                ChannelAssignment(ChannelAssignment.idFor(nodeId, slot), nodeId, channel.id, slot, channel.name, false),
            )
            held.add(channel.id); usedSlots.add(slot); changed = true
        }
        // Skipped when nothing was upserted.
        if (changed) refreshAppChannels(nodeId)
    }

    /**
     * Recompute [nodeId]'s app-channel slot map. See
     * [MultiNodeManager.refreshAppChannels]. No-op without a multi-node manager.
     */
    suspend fun refreshAppChannels(nodeId: String) {
        // Null manager means nothing happens.
        multiNodeManager?.refreshAppChannels(nodeId)
    }

    /**
     * The persisted network id of [nodeId]'s registry row (null → not a registered node or
     * no network).
     */
    suspend fun networkIdForNode(nodeId: String): String? =
        nodeRepository.getById(nodeId)?.networkId

    companion object
}
