/*
 * Keeps the app's pool of radio nodes: it loads stored nodes into the shared `_slots` flow, picks
 * which ones to connect at startup, adds new nodes, and handles requests to tie a node to a
 * network. Node and network records come from the repositories and go through
 * `resolveNetworkBinding` into `applyBindingResolution`, which associates the node, queues a
 * prompt on `networkBindingStore`, or reports a failure. `_slots` is passed in from outside:
 * `initialize` replaces the whole list and `addNode` appends to it. `initialize` also starts the
 * background watchers on `scope`, so it is meant to run before the other calls.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkBindingResolution
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.pickerLabel
import chat.ramble.domain.model.resolveNetworkBinding
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.generateUuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Manages all radio node connections for the app.
 *
 * Each node runs independently.
 */
class NodeManager(
    private val nodeRepository: NodeRepository,
    private val networkRepository: NetworkRepository,
    private val appStateRepository: AppStateRepository,
    private val networkBindingStore: NetworkBindingStore,
    private val scope: CoroutineScope,
    private val _slots: MutableStateFlow<List<ConnectionSlot>>,
) {

    /**
     * Loads nodes from the repository and connects to active nodes
     * concurrently, each in its own coroutine on [scope].
     */
    suspend fun initialize() {
        val nodes = nodeRepository.getAll()
        // Slots are rebuilt in `slotIndex` order, but each slot's `index` is its position in that
        // order, so stored indexes 0, 2 and 5 become slot indexes 0, 1 and 2.
        val sortedNodes = nodes.sortedBy { it.slotIndex }
        _slots.value = sortedNodes.mapIndexed { i, node ->
            ConnectionSlot(
                index = i,
                node = node,
                connectionState = ConnectionState.Disconnected,
            )
        }
        // Each node connects independently — only "active for its network" nodes
        // are eligible. Without a remembered active node for a network, the
        // lowest-slotIndex node of that network is the implicit default.
        //
        // Explicit user-disconnected nodes are skipped at boot — honor the
        // user's choice across reboots.
        //
        // Unbound nodes (`networkId == null`) are auto-connected
        // independently of any network selection — they don't belong to
        // any network.
        val eligibleNodes = nodes.filter { !it.userExplicitlyDisconnected }
        // Unbound nodes skip the per-network choice, so every eligible unbound node is connected
        // at boot.
        val unboundActiveNodes = eligibleNodes.filter { it.networkId == null }
        // Only one node per network is chosen, from the nodes that survived the
        // explicit-disconnect filter.
        val boundActiveNodes = eligibleNodes
            .filter { it.networkId != null }
            .groupBy { it.networkId!! }
            .mapNotNull { (networkId, prefNodes) ->
                val preferredNodeId = appStateRepository.get(AppStateKeys.activeNode(networkId))
                // If no node was remembered, or the remembered node was filtered out as
                // user-disconnected, the lowest slotIndex wins. For example, with A at slot 0 and
                // B at slot 2 and B remembered, B is picked; if B was user-disconnected, A is
                // picked.
                prefNodes.find { it.id == preferredNodeId }
                    ?: prefNodes.minByOrNull { it.slotIndex }
            }
        // Each connection gets its own coroutine, so a slow or failing node does not hold up the
        // others.
        for (node in unboundActiveNodes + boundActiveNodes) {
            scope.launch { connectNode(node) }
        }
        // Background watchers
        scope.launch { watchAutoConnect() }
        scope.launch { watchNodeChanges() }
        scope.launch { watchConnectionStates() }
        scope.launch { watchBindings() }
    }

    /**
     * Add a new node to the pool.
     *
     * MeshCore is rejected over TCP and serial. An APRS node must be added
     * with a [bindToNetworkId] that names an existing network; otherwise the
     * add fails.
     *
     * [bindToNetworkId] is the network picker tab that initiated the add.
     * For APRS the binding to that network is resolved right away. For other
     * protocols the binding is armed for that network. `null` adds an
     * unbound node.
     */
    @Suppress("ReturnCount", "LongMethod")
    suspend fun addNode(
        protocol: NodeProtocol,
        connectionType: ConnectionType,
        params: ConnectionParams,
        displayName: String,
        bindToNetworkId: String? = null,
    ): Result<Node> {
        // MeshCore is Bluetooth-only
        if (protocol == NodeProtocol.MESHCORE &&
            (connectionType == ConnectionType.TCP || connectionType == ConnectionType.SERIAL)
        ) {
            // This check runs before anything is saved, so a rejected MeshCore add leaves no
            // repository entry and no slot.
            return Result.failure(
                IllegalArgumentException(
                    "MeshCore is only supported over Bluetooth. TCP/serial companion " +
                        "framing is not yet implemented.",
                ),
            )
        }
        // APRS needs a target network that exists; without one the add fails.
        val apsrTargetNetwork = if (protocol == NodeProtocol.APRS) {
            // A null `bindToNetworkId` and an id with no matching network both end here, before
            // the node is created or saved.
            val target = bindToNetworkId?.let { networkRepository.getById(it) }
                ?: return Result.failure(
                    IllegalArgumentException(
                        "Add an APRS TNC from its network's node picker: a TNC cannot " +
                            "report which frequency it is on.",
                    ),
                )
            target
        } else null

        // The new slotIndex equals the current slot count, so with three slots the node gets 3 and
        // sorts after the existing nodes at the next boot. `networkName` starts empty.
        val node = Node(
            id = generateUuid(),
            protocol = protocol,
            connectionType = connectionType,
            displayName = displayName,
            networkName = "",
            params = params,
            slotIndex = _slots.value.size,
        )
        // The node is persisted before its slot is published to the flow.
        nodeRepository.save(node)

        // `update` appends the slot atomically against other writers of the flow, using the list
        // size at that moment as the slot index.
        _slots.update { current ->
            current + ConnectionSlot(
                index = current.size,
                node = node,
                connectionState = ConnectionState.Disconnected,
            )
        }
        // APRS: the picker supplied the target network, so the binding is
        // resolved right away. Otherwise arm the binding for the requested network.
        if (apsrTargetNetwork != null) {
            // The network fetched during validation is reused here, so APRS never looks it up
            // twice.
            applyBindingResolution(
                node,
                apsrTargetNetwork,
                resolveNetworkBinding(node, apsrTargetNetwork),
            )
        } else if (bindToNetworkId != null) {
            // For non-APRS protocols the network id is handed on as given, without being looked up
            // first.
            armBinding(node.id, bindToNetworkId)
        }
        // Connect immediately — user intentionally added this node
        connectNode(node)
        return Result.success(node)
    }

    /**
     * Request to bind a node to a target network. Does nothing if either
     * the node or the network is unknown.
     *
     * If the node isn't connected:
     *   - APRS: the resolution is applied, then the node connects.
     *   - Other protocols: an impossible binding fails; otherwise the
     *     binding is armed and the node connects.
     *
     * If the node is connected, an unknown config arms the binding;
     * any other resolution goes through [applyBindingResolution].
     */
    suspend fun requestNetworkBinding(nodeId: String, networkId: String) {
        // Unknown node or network ids end the call silently, with nothing reported to
        // `networkBindingStore`.
        val node = nodeRepository.getById(nodeId) ?: return
        val target = networkRepository.getById(networkId) ?: return

        // Whether the node is connected decides if the binding can be judged from its live config
        // or must wait until it connects.
        if (!isConnected(nodeId)) {
            // APRS: a TNC cannot report which frequency it is on, so the pick
            // itself decides the binding; apply it, then connect.
            if (node.protocol == NodeProtocol.APRS) {
                applyBindingResolution(
                    node,
                    target,
                    resolveNetworkBinding(node, target),
                )
                // `connect` runs after the resolution has been applied, whichever resolution it
                // was.
                connect(nodeId)
                return
            }
            // Radio: fail early if the binding is impossible.
            val resolution = resolveNetworkBinding(node, target)
            // An impossible binding is reported and the node is left disconnected.
            if (resolution is NetworkBindingResolution.Impossible) {
                networkBindingStore.fail(resolution.reason)
                return
            }
            // Otherwise arm the binding and connect.
            armBinding(nodeId, networkId)
            // The binding is armed before the connect starts, so it is already pending when the
            // node comes up.
            connect(nodeId)
            return
        }

        // Connected: an unknown config arms the binding; anything else is applied now.
        val resolution = resolveNetworkBinding(node, target)
        // A connected node whose config is not yet known gets an armed binding instead of a
        // resolution.
        if (resolution is NetworkBindingResolution.ConfigUnknown) {
            armBinding(nodeId, networkId)
        } else {
            // The other three outcomes (Fits, NeedsConfirmation and Impossible) are handled
            // exactly as they are for a freshly added APRS node.
            applyBindingResolution(node, target, resolution)
        }
    }

    /**
     * Common resolution applier used by both [addNode] and
     * [requestNetworkBinding]: binds directly, queues a
     * [NetworkBindingPrompt], or fails.
     */
    private suspend fun applyBindingResolution(
        node: Node,
        target: Network,
        resolution: NetworkBindingResolution,
    ) {
        // The `when` covers all four resolution kinds. Only Fits changes the node's association
        // here; the others just notify the store or do nothing.
        when (resolution) {
            is NetworkBindingResolution.Fits -> {
                // The node is associated with the network before the store hears that it is bound.
                associateNetwork(node.id, target.id)
                networkBindingStore.bound(node.id, target.id)
            }
            is NetworkBindingResolution.NeedsConfirmation -> {
                // No association is made in this branch. The prompt carries the old and new
                // network labels and the proposed changes for the user to confirm.
                networkBindingStore.offer(
                    NetworkBindingPrompt(
                        nodeId = node.id,
                        nodeLabel = node.pickerLabel(),
                        nodeProtocol = node.protocol,
                        targetNetworkId = target.id,
                        targetNetworkLabel = target.displayLabel,
                        oldNetworkLabel = node.network?.displayLabel,
                        changes = resolution.changes,
                        // Meshtastic bindings take over the radio unless the
                        // user already acknowledged that for this node.
                        isRadioTakeover = node.protocol == NodeProtocol.MESHTASTIC &&
                            !node.radioTakeoverAcknowledged,
                    ),
                )
            }
            is NetworkBindingResolution.Impossible -> {
                // The reason comes from the resolution itself and is passed on unchanged.
                networkBindingStore.fail(resolution.reason)
            }
            is NetworkBindingResolution.ConfigUnknown -> {
                // Nothing to apply until the node's config is known.
            }
        }
    }

    /**
     * This empty companion lets companion extensions be declared on `NodeManager.Companion`.
     */
    companion object

}
