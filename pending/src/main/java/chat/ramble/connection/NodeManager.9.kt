package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.functionallyMatches
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.Lock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates which network each node is set to and keeps at most one active connection per
 * network, recording which nodes each node pushed off.
 */
class NodeManager(
    private val nodeRepository: NodeRepository,
    private val networkRepository: NetworkRepository,
    private val appStateRepository: AppStateRepository,
    private val debugLog: DebugLogManager,
) {
    companion object

    /**
     * Current connection slots; enforceSingleConnectionPerNetwork reads one snapshot of this list
     * to find other active slots on the same network.
     */
    private val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())

    /** For each node id, the ids of the nodes it pushed off its network. */
    private val displacedByNode = mutableMapOf<String, MutableSet<String>>()
    /**
     * Held around every update to displacedByNode and released in a finally block, so a throwing
     * update cannot leave it held.
     */
    private val mapsLock = Lock()
    /**
     * Serializes writes of the per-network active-node key in the app state repository.
     */
    private val activeNodeLock = Mutex()

    /**
     * Returns a failure without calling onPhase when the node or network is missing or their
     * protocols differ; otherwise the matching and APRS paths report DONE with 0 themselves, and
     * the other protocols hand onPhase to their own branch.
     */
    suspend fun applyNetwork(
        nodeId: String,
        networkId: String,
        force: Boolean,
        codingRate: Int?,
        txPower: Int?,
        role: Int?,
        onPhase: (ApplyNetworkPhase, Int) -> Unit,
    ): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        val network = networkRepository.getById(networkId)
            ?: return Result.failure(IllegalStateException("Network not found"))

        // Checked before force is considered, so forcing never applies a network of another
        // protocol to a node.
        if (node.protocol != network.protocol) {
            return Result.failure(IllegalArgumentException("Protocol mismatch"))
        }

        // When the settings already match and force is false, nothing is pushed to the node and
        // codingRate, txPower and role go unused; associateNetwork is called only when the stored
        // network id differs.
        if (network.functionallyMatches(node) && !force) {
            if (node.networkId != networkId) associateNetwork(nodeId, networkId)
            onPhase(ApplyNetworkPhase.DONE, 0)
            return Result.success(Unit)
        }

        // Only the Meshtastic branch receives role; the MeshCore branch gets codingRate and
        // txPower only.
        return when (node.protocol) {
            NodeProtocol.MESHTASTIC -> applyNetworkMeshtastic_bMdYcbs(node, network, codingRate, txPower, role, onPhase)
            NodeProtocol.MESHCORE -> applyNetworkMeshCore_hUnOzRk(node, network, codingRate, txPower, onPhase)
            NodeProtocol.APRS -> {
                // Here we just stamp the chosen network onto the node.
                if (node.networkId != networkId) {
                    associateNetwork(nodeId, networkId)
                }
                onPhase(ApplyNetworkPhase.DONE, 0)
                Result.success(Unit)
            }
        }
    }

    /**
     * Enforces the one-connection-per-network invariant on connect.
     * When [choose] is true, [nodeId] is recorded under [activeNodeLock] as
     * the active node of its network. Otherwise nothing happens unless
     * [nodeId] is already the recorded active node.
     *
     * Every other currently-active slot on the same network is then
     * disconnected, and those nodes are remembered as displaced by [nodeId].
     */
    private suspend fun enforceSingleConnectionPerNetwork(
        nodeId: String,
        choose: Boolean = true,
    ) {
        val node = nodeRepository.getById(nodeId) ?: return
        val networkId = node.networkId ?: return
        val activeKey = AppStateKeys.activeNode(networkId)

        if (!choose) {
            // Only proceed when this node is already the network's active node.
            val active = appStateRepository.get(activeKey)
            if (active != nodeId) return
        } else {
            activeNodeLock.withLock {
                appStateRepository.set(activeKey, nodeId)
            }
        }

        // Excludes nodeId itself, slots without a node and inactive slots; when nothing matches,
        // the displaced map stays unchanged.
        val victims = _slots.value.filter { slot ->
            val n = slot.node
            n != null && n.id != nodeId && n.networkId == networkId && slot.state.isActive()
        }

        for (slot in victims) {
            val victimNode = slot.node ?: continue
            debugLog.log(
                victimNode.id,
                victimNode.shortName,
                DebugLogEntry.Direction.EVENT,
                "Connection moved to ${node.shortName.ifEmpty { node.displayName }}: one node per network"
            )
            mapsLock.lock()
            try {
                // Entries accumulate under nodeId across calls, and a victim displaced twice is
                // stored once because the value is a set.
                displacedByNode.getOrPut(nodeId) { mutableSetOf() }.add(victimNode.id)
            } finally {
                mapsLock.unlock()
            }
            // Called after mapsLock is released, so disconnect never runs while that lock is held.
            disconnect(victimNode.id, explicit = true)
        }
    }

}
