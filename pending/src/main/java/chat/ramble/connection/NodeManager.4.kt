/*
 * Keeps track of which saved mesh network each connected radio node belongs to. deriveNetwork
 * finds a saved network matching the node's radio params, or creates one, and records it on the
 * node. It may then ask the user to confirm the choice, keeping the node's params in
 * pendingNetworkChoices. splitNodeIntoNewNetwork uses those kept params, so it only succeeds after
 * a prompt was offered for that node. Three maps hold per-node state, all guarded by mapsLock,
 * which is always released in a finally block.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.defaultName
import chat.ramble.domain.model.pickerLabel
import chat.ramble.domain.model.summaryLines
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NodeManager internal constructor(
    private val nodeRepository: NodeRepository,
    private val networkRepository: NetworkRepository,
    private val networkBindingStore: NetworkBindingStore,
    private val scope: CoroutineScope,
) {

    /**
     * The lock is held only around map reads and writes, never across suspend calls.
     * offerNetworkChoice and splitNodeIntoNewNetwork release it before doing any repository or
     * store work.
     */
    private val mapsLock = Lock()

    // nodeId -> networkId awaiting the node's contact, each with its own timeout job.
    private val pendingBindings = mutableMapOf<String, String>()

    /**
     * Uses the same nodeId keys as pendingBindings. armBinding writes both maps together, and
     * clearBinding and takeBinding remove from both, so a timeout job exists only while its
     * binding is pending.
     */
    private val bindingTimeoutJobs = mutableMapOf<String, Job>()

    // nodeId -> radio params kept while the user is asked which network the node belongs to.
    private val pendingNetworkChoices = mutableMapOf<String, PendingNetworkChoice>()

    /** Record a pending node → network binding, replacing any earlier timeout job for the node. */
    private fun armBinding(nodeId: String, networkId: String) {
        mapsLock.lock()
        try {
            pendingBindings[nodeId] = networkId
            bindingTimeoutJobs.remove(nodeId)?.cancel()
            // Because any earlier job was cancelled and removed just above, each node has at most
            // one live timeout job.
            bindingTimeoutJobs[nodeId] = scope.launch { armBindingTimeout(nodeId) }
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * Drops the pending binding without reading it. It returns null when no timeout job was stored
     * for the node.
     */
    private fun clearBinding(nodeId: String): Unit? {
        mapsLock.lock()
        try {
            pendingBindings.remove(nodeId)
            return bindingTimeoutJobs.remove(nodeId)?.cancel()
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * Consumes the pending network id for the node and cancels its timeout first. It returns null
     * if nothing was armed or the binding was already cleared or taken.
     */
    private fun takeBinding(nodeId: String): String? {
        mapsLock.lock()
        try {
            bindingTimeoutJobs.remove(nodeId)?.cancel()
            return pendingBindings.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * Derive the mesh [Network] from the connected node's own on-air params. When
     * several saved networks share that identity, keep the joined network if it is
     * one of them, else the first. No match → create a new network for [region].
     */
    private suspend fun deriveNetwork(
        nodeId: String,
        node: Node,
        params: NetworkRadioParams,
        region: Int,
        offerChoicePrompt: Boolean = true,
    ) {
        val matches = networkRepository.findAllMatching(node.protocol, params)

        // If the node is already joined to one of the matching networks, keep it.
        val alreadyJoined = node.networkId != null && matches.any { it.id == node.networkId }
        // Example: if node.networkId is "B" and the matches are [A, B], B is kept. If
        // node.networkId is null, A is chosen. If there are no matches, a new network gets a
        // generated id, and its name comes from defaultName applied to the unnamed copy.
        val targetId = when {
            alreadyJoined -> node.networkId!!
            matches.isNotEmpty() -> matches.first().id
            else -> {
                val network = Network(
                    id = generateUuid(),
                    protocol = node.protocol,
                    bandwidth = params.bandwidth,
                    spreadingFactor = params.spreadFactor,
                    frequency = params.frequency,
                    frequencySlot = params.frequencySlot,
                    region = region,
                    createdAt = currentTimeMs(),
                ).let { it.copy(name = defaultName(it)) }
                // The new network is stored before the node is pointed at its id.
                networkRepository.upsert(network)
                network.id
            }
        }
        // The repository write, slot update and single-connection check run only when the target
        // actually differs from the node's current network.
        if (node.networkId != targetId) {
            nodeRepository.updateNetworkId(nodeId, targetId)
            updateSlot(nodeId) { slot ->
                slot.copy(node = slot.node?.copy(networkId = targetId))
            }
            enforceSingleConnectionPerNetwork(nodeId)
        }
        // Only ask the user when they haven't already placed this node onto a network.
        if (offerChoicePrompt && !alreadyJoined && node.networkId == null &&
            matches.isNotEmpty()) {
            offerNetworkChoice(nodeId, node, params, region, matches, targetId)
        }
        // If there is no protocol handle for the node, the function stops here. Otherwise every
        // non-null protocol handler is told the target id.
        val proto = getProtocol(nodeId) ?: return
        proto.meshtastic?.onNetworkAssociated(targetId)
        proto.meshcore?.onNetworkAssociated(targetId)
        proto.aprs?.onNetworkAssociated(targetId)
    }

    private suspend fun offerNetworkChoice(
        nodeId: String,
        node: Node,
        params: NetworkRadioParams,
        region: Int,
        matches: List<Network>,
        joinedId: String,
    ) {
        mapsLock.lock()
        try {
            // A later offer for the same node overwrites these kept params.
            pendingNetworkChoices[nodeId] = PendingNetworkChoice(params, region)
        } finally {
            mapsLock.unlock()
        }
        // Falls back to the first match if joinedId is not among the matches.
        val joined = matches.firstOrNull { it.id == joinedId } ?: matches.first()
        val summary = summaryLines(joined)
        networkBindingStore.offerChoice(
            NetworkChoicePrompt(
                nodeId = nodeId,
                nodeName = node.pickerLabel(),
                protocol = node.protocol,
                radioSummary = listOfNotNull(summary.radio, summary.preset).joinToString(" · "),
                options = matches.map {
                    NetworkChoiceOption(
                        networkId = it.id,
                        displayLabel = it.displayLabel,
                        community = it.community,
                    )
                },
                suggestedNetworkId = joinedId,
            )
        )
    }

    /**
     * Move the node onto a fresh private network built from the radio params kept
     * when its network choice was offered.
     */
    suspend fun splitNodeIntoNewNetwork(nodeId: String): Result<String> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("That node is gone."))
        val pending: PendingNetworkChoice?
        mapsLock.lock()
        try {
            // Removing the entry means each offered choice can be split at most once. A second
            // call hits the failure below.
            pending = pendingNetworkChoices.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }
        if (pending == null) {
            return Result.failure(IllegalStateException("Couldn't read the node's radio settings."))
        }
        // Built like the new network in deriveNetwork, but from the kept params and region, and
        // marked isPrivate.
        val network = Network(
            id = generateUuid(),
            protocol = node.protocol,
            bandwidth = pending.params.bandwidth,
            spreadingFactor = pending.params.spreadFactor,
            frequency = pending.params.frequency,
            frequencySlot = pending.params.frequencySlot,
            region = pending.region,
            createdAt = currentTimeMs(),
            isPrivate = true,
        ).let { it.copy(name = defaultName(it)) }
        networkRepository.upsert(network)
        // The network is stored first, then the public channel is seeded, the node is associated,
        // and restoreDisplacedBy runs last.
        seedPublicChannelFromNode(nodeId, node, network.id)
        associateNetwork(nodeId, network.id)
        restoreDisplacedBy(nodeId)
        return Result.success(network.id)
    }

    companion object
}
