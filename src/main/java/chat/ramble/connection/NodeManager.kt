/*
 * Tracks the radios attached to the app and the shared state the UI and send path read from them.
 * Slots are published through a StateFlow, and per-node maps are guarded by a non-blocking lock
 * that non-suspend code can hold. Activity records and packet tallies are queued on unbounded
 * channels. Writer coroutines started at construction drain those channels one item at a time.
 * Tallies pass through a bounded dedupe set before they are stored. Muted contacts and
 * channel-watch node ids are derived flows, and the network binding store loads in the background
 * when the manager is built.
 */
package chat.ramble.connection

import chat.ramble.protocol.aprs.RepositoryAprsStore
import chat.ramble.protocol.aprs.AprsProtocol
import chat.ramble.protocol.meshcore.MeshCoreProtocol
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.coroutineScope
import chat.ramble.domain.model.Message
import chat.ramble.connection.ble.BleTransport
import chat.ramble.connection.demo.DemoTransport
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.connection.serial.SerialTransport
import chat.ramble.connection.tcp.TcpTransport
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.InactiveNetworks
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkBindingResolution
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.PacketTally
import chat.ramble.domain.model.PositionRecordRequest
import chat.ramble.domain.model.defaultName
import chat.ramble.domain.model.functionallyMatches
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.model.pickerLabel
import chat.ramble.domain.model.resolveNetworkBinding
import chat.ramble.domain.model.summaryLines
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.AprsDigipeaterRepository
import chat.ramble.domain.repository.AprsRawPacketRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.MeshBeaconRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.domain.repository.RadioQualityRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.domain.repository.WaypointRepository
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.notification.NotificationManager
import chat.ramble.persistence.MigrationFinalizer
import chat.ramble.protocol.Transport
import chat.ramble.protocol.aprs.AprsBeaconPlan
import chat.ramble.protocol.aprs.AprsTxStation
import chat.ramble.protocol.meshcore.MeshCoreIdentityOutcome
import chat.ramble.protocol.meshcore.MeshCoreRepeatWatch
import chat.ramble.protocol.meshcore.meshCoreErrorText
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import chat.ramble.util.isAndroid
import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * Coordinates the [ConnectionSlot]s of attached radios and the repositories
 * the UI and send path read.
 */
@Suppress("LongParameterList", "TooManyFunctions", "LargeClass")
class NodeManager(
    internal val nodeRepository: NodeRepository,
    internal val networkRepository: NetworkRepository,
    internal val channelRepository: ChannelRepository,
    internal val channelAssignmentRepository: ChannelAssignmentRepository,
    internal val networkChannelRepository: NetworkChannelRepository,
    internal val messageRepository: MessageRepository,
    internal val contactRepository: ContactRepository,
    internal val activityRepository: ActivityRepository,
    private val positionHistoryRepository: PositionHistoryRepository,
    internal val locationProvider: LocationProvider,
    private val deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    private val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    internal val signalSampleRepository: SignalSampleRepository,
    internal val relaySignalRepository: RelaySignalRepository,
    internal val hopSampleRepository: HopSampleRepository,
    internal val pathObservationRepository: PathObservationRepository,
    internal val radioQualityRepository: RadioQualityRepository,
    internal val meshCoreRegionRepository: MeshCoreRegionRepository,
    private val identityRepository: IdentityRepository,
    internal val aprsIdentities: AprsIdentities,
    internal val appStateRepository: AppStateRepository,
    private val identityReconciler: IdentityReconciler,
    internal val networkBindingStore: NetworkBindingStore,
    internal val meshBeaconRepository: MeshBeaconRepository,
    private val scope: CoroutineScope,
    val debugLog: DebugLogManager,
    internal val notificationManager: NotificationManager,
    /** Tracks which chat the user is viewing. */
    private val activeChatTracker: ActiveChatTracker,
    /** Tracks whether the app is in the foreground. */
    internal val appForegroundTracker: AppForegroundTracker,
    internal val migrationFinalizer: MigrationFinalizer,
    internal val aprsRawPacketRepository: AprsRawPacketRepository? = null,
    internal val aprsDigipeaterRepository: AprsDigipeaterRepository? = null,
    internal val waypointRepository: WaypointRepository? = null,
    // Optional; when absent [channelWatchNodeIds] stays empty.
    private val multiNodeManager: MultiNodeManager? = null,
) {
    /** A per-packet counter sample handed off to the tally writer. */
    internal class HeardTally(
        val tally: PacketTally,
        // Identifies the packet so the same tally isn't counted twice.
        val dedupeKey: String,
    )

    // Returns the constructor scope itself, which is also where the init writer loops run, so
    // cancelling it stops those loops.
    val appScope: CoroutineScope
        get() = scope

    // Delegates to the reconciler on every read, so all collectors see the same shared flow.
    val identityConflicts: SharedFlow<IdentityConflict>
        get() = identityReconciler.conflicts

    // Holders of this internal flow can replace the slot list, while everyone else sees it through
    // the read-only slots.
    internal val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())
    val slots: StateFlow<List<ConnectionSlot>> = _slots.asStateFlow()

    /** Revision counter for cached radio config. */
    internal val _configCacheRevision = MutableStateFlow(0L)
    // Read-only view of the revision, which only holders of the internal flow can change.
    val configCacheRevision: StateFlow<Long> = _configCacheRevision.asStateFlow()

    // Guards the per-node maps below, which are touched from several coroutines and
    // threads. A non-suspending [Lock], so it can be held from non-suspend code.
    internal val mapsLock = Lock()

    /** One [ConnectedProtocol] per attached node id. */
    internal val protocolHandlers: MutableMap<String, ConnectedProtocol> = mutableMapOf()

    /** MeshCore repeat watches by id. */
    internal val meshcoreRepeatWatches: MutableMap<String, MeshCoreRepeatWatch> = mutableMapOf()

    /**
     * Contact ids the user has muted. Kept eagerly hot so it can be read
     * synchronously without a query.
     */
    val mutedContactIds: StateFlow<Set<String>> =
        contactRepository.observeMutedIds()
            .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** Per-DM delivery-retry state. */
    internal val dmRetryBoard = DmRetryBoard()
    // Reads the board's status flow on each access, with no copy or caching in this class.
    val dmRetries: StateFlow<Map<String, DmRetryStatus>>
        get() = dmRetryBoard.status

    private val nodeJobs: MutableMap<String, Job> = mutableMapOf()

    private val snrStaleJobs: MutableMap<String, Job> = mutableMapOf()

    // Recent (timestamp, SNR) samples per node.
    private val snrSamples: MutableMap<String, ArrayDeque<Pair<Long, Float>>> = mutableMapOf()
    internal val pendingBindings: MutableMap<String, String> = mutableMapOf()
    private val bindingTimeoutJobs: MutableMap<String, Job> = mutableMapOf()
    private val pendingNetworkChoices: MutableMap<String, PendingNetworkChoice> = mutableMapOf()

    @Suppress("VariableNaming")
    private val displacedByNode: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Filled lazily by mutexFor and accessed there only while mapsLock is held.
    private val nodeMutexes: MutableMap<String, Mutex> = mutableMapOf()
    // getOrPut runs under mapsLock, so two concurrent callers for the same node always get the
    // same Mutex instance. The lock is released before the Mutex is returned, so a caller waiting
    // on the Mutex does not hold mapsLock.
    private fun mutexFor(nodeId: String): Mutex {
        mapsLock.lock()
        try {
            return nodeMutexes.getOrPut(nodeId) { Mutex() }
        } finally {
            // Runs in finally so that an exception from getOrPut still releases the lock.
            mapsLock.unlock()
        }
    }

    /** Activity records queued for a sequential writer; unbounded so none drop. */
    internal val activityRecordChannel = Channel<ActivityRecord>(Channel.UNLIMITED)

    /** Per-packet tallies, drained by their own sequential writer. */
    internal val packetTallyChannel = Channel<HeardTally>(Channel.UNLIMITED)

    // Kotlin runs initializers in textual order, so these launches happen before
    // channelWatchNodeIds, probingNodes and activeNodeLock are set. The launched loops touch only
    // the channels and repositories declared above.
    init {
        scope.launch {
            // Iterating a channel suspends until an item arrives and ends only when the channel
            // closes. Inserts therefore happen one at a time, in send order, and an exception from
            // insert ends this loop.
            for (record in activityRecordChannel) {
                activityRepository.insert(record)
            }
        }
        scope.launch {
            // Recently seen dedupe keys, bounded to TALLY_DEDUPE_KEYS.
            val seenKeys = LinkedHashSet<String>()
            for (heard in packetTallyChannel) {
                // A key still in the set is skipped, and re-adding it does not move it, so
                // eviction follows first sighting, not last use. A key that has already been
                // evicted is counted again.
                if (!seenKeys.add(heard.dedupeKey)) continue
                // With a limit of 4096, adding a 4097th distinct key makes the size 4097, and the
                // oldest key is removed to bring it back to 4096.
                if (seenKeys.size > TALLY_DEDUPE_KEYS) seenKeys.remove(seenKeys.first())
                activityRepository.addPacketTallies(listOf(heard.tally))
            }
        }
        scope.launch {
            // Loading runs concurrently with whatever follows construction, so the store may not
            // be loaded when the constructor returns.
            networkBindingStore.load()
        }
    }

    // Without a multi-node manager this is a single empty set. Otherwise combine re-emits whenever
    // either the stored nodes or the devices change.
    val channelWatchNodeIds: Flow<Set<String>> =
        multiNodeManager?.let { manager ->
            combine(nodeRepository.observeAll(), manager.devices) { nodes, devices ->
                // Ids of stored nodes that belong to a device the multi-node manager tracks.
                collectWatchedNodeIds(nodes, devices)
            }
        } ?: flowOf(emptySet())

    /** Nodes with a protocol probe in flight. */
    private val probingNodes = mutableSetOf<String>()

    /** Serializes changes to the active node. */
    private val activeNodeLock = Mutex()

    // Queues a decoded packet's tally; Meshtastic nodes are not tallied here.
    internal fun tallyDecoded(
        nodeId: String,
        contactId: String?,
        category: PacketCategory,
        timestampMs: Long,
        dedupeKey: String,
    ) {
        // Tallies are keyed by contact, so a packet with no contact is dropped here.
        if (contactId == null) return
        // This is null when there is no slot for the node, and null is not MESHTASTIC, so such
        // packets are still tallied.
        val protocol = slotForNode(nodeId)?.node?.protocol
        if (protocol == NodeProtocol.MESHTASTIC) return
        // The result of trySend is ignored. With an unlimited buffer, it fails only once the
        // channel is closed.
        packetTallyChannel.trySend(HeardTally(PacketTally(contactId, category, timestampMs), dedupeKey))
    }


/*
 * Keeps the app's pool of radio nodes: it loads stored nodes into the shared `_slots` flow, picks
 * which ones to connect at startup, adds new nodes, and handles requests to tie a node to a
 * network. Node and network records come from the repositories and go through
 * `resolveNetworkBinding` into `applyBindingResolution`, which associates the node, queues a
 * prompt on `networkBindingStore`, or reports a failure. `_slots` is passed in from outside:
 * `initialize` fills the list, keeping a slot `addNode` appended meanwhile, and `addNode` appends
 * to it. `initialize` also starts the background watchers on `scope`, so it is meant to run before
 * the other calls.
 */
/**
 * Manages all radio node connections for the app.
 *
 * Each node runs independently.
 */

    /**
     * Loads nodes from the repository and connects to active nodes
     * concurrently, each in its own coroutine on [scope].
     */
    suspend fun initialize() {
        val nodes = nodeRepository.getAll()
        // Slots are rebuilt in `slotIndex` order, but each slot's `index` is its position in that
        // order, so stored indexes 0, 2 and 5 become slot indexes 0, 1 and 2. A slot that addNode
        // appended meanwhile is kept as it is (its session may be running), after the stored ones.
        val sortedNodes = nodes.sortedBy { it.slotIndex }
        _slots.update { current ->
            sortedNodes.filter { node -> current.none { it.node?.id == node.id } }.map { node ->
                ConnectionSlot(
                    index = 0,
                    node = node,
                    state = ConnectionState.Disconnected,
                )
            }.plus(current).mapIndexed { i, slot -> slot.copy(index = i) }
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
        val aprsTargetNetwork = if (protocol == NodeProtocol.APRS) {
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
        // sorts after the existing nodes at the next boot. `shortName` starts empty.
        val node = Node(
            id = generateUuid(),
            protocol = protocol,
            connectionType = connectionType,
            displayName = displayName,
            shortName = "",
            connectionParams = params,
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
                state = ConnectionState.Disconnected,
            )
        }
        // APRS: the picker supplied the target network, so the binding is
        // resolved right away. Otherwise arm the binding for the requested network.
        if (aprsTargetNetwork != null) {
            // The network fetched during validation is reused here, so APRS never looks it up
            // twice.
            applyBindingResolution(
                node,
                aprsTargetNetwork,
                resolveNetworkBinding(node, aprsTargetNetwork),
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
    internal suspend fun applyBindingResolution(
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
                        nodeLabel = node.pickerLabel,
                        protocol = node.protocol,
                        networkId = target.id,
                        networkLabel = target.displayLabel,
                        currentNetworkLabel = node.network?.displayLabel,
                        changes = resolution.changes,
                        // Meshtastic bindings take over the radio unless the
                        // user already acknowledged that for this node.
                        needsTakeoverAck = node.protocol == NodeProtocol.MESHTASTIC &&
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



/*
 * Keeps track of which saved mesh network each connected radio node belongs to. deriveNetwork
 * finds a saved network matching the node's radio params, or creates one, and records it on the
 * node. It may then ask the user to confirm the choice, keeping the node's params in
 * pendingNetworkChoices. splitNodeIntoNewNetwork uses those kept params, so it only succeeds after
 * a prompt was offered for that node. Three maps hold per-node state, all guarded by mapsLock,
 * which is always released in a finally block.
 */


    /** Record a pending node → network binding, replacing any earlier timeout job for the node. */
    internal fun armBinding(nodeId: String, networkId: String) {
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
    internal fun takeBinding(nodeId: String): String? {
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
    internal suspend fun deriveNetwork(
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
                    spreadFactor = params.spreadFactor,
                    frequency = params.frequency,
                    frequencySlot = params.frequencySlot,
                    region = region,
                    createdAtMs = currentTimeMs(),
                ).let { it.copy(name = it.defaultName()) }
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
        val summary = joined.summaryLines()
        networkBindingStore.offerChoice(
            NetworkChoicePrompt(
                nodeId = nodeId,
                nodeLabel = node.pickerLabel,
                protocol = node.protocol,
                radioSummary = listOfNotNull(summary.radio, summary.preset).joinToString(" · "),
                matches = matches.map {
                    NetworkChoiceOption(
                        networkId = it.id,
                        label = it.displayLabel,
                        community = it.community,
                    )
                },
                joinedNetworkId = joinedId,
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
            spreadFactor = pending.params.spreadFactor,
            frequency = pending.params.frequency,
            frequencySlot = pending.params.frequencySlot,
            region = pending.region,
            createdAtMs = currentTimeMs(),
            keepSeparate = true,
        ).let { it.copy(name = it.defaultName()) }
        networkRepository.upsert(network)
        // The network is stored first, then the public channel is seeded, the node is associated,
        // and restoreDisplacedBy runs last.
        seedPublicChannelFromNode(nodeId, node, network.id)
        associateNetwork(nodeId, network.id)
        restoreDisplacedBy(nodeId)
        return Result.success(network.id)
    }


/*
 * Manages the connection lifecycle of each node. connect and reconnect clear the node's
 * explicit-disconnect flag, tear down any current session, enforce one connection per network,
 * then reload the node and connect it. disconnect undoes this under a per-node mutex. The job,
 * handler, pending-choice and displaced-node maps are shared state: every access shown here holds
 * mapsLock and releases it in a finally block.
 */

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
                val node = if (explicit) current.node?.copy(userExplicitlyDisconnected = true) else current.node
                current.copy(node = node, transport = null, state = ConnectionState.Disconnected)
            }
        }
    }

/*
 * Keeps the app's view of connected nodes: a state-flow list of connection slots plus lock-guarded
 * per-node maps of protocol handlers, SNR sample queues and stale-check jobs. removeNode tears a
 * node down in a set order: disconnect, then delete its persisted rows, then clear its in-memory
 * entries, then drop its slot. Channel watching and app-channel refresh go through the optional
 * multi-node manager and do nothing without one.
 */
/**
 * With multiNodeManager left null, watchesChannels returns false, which makes adoptNetworkChannels
 * and refreshAppChannels do nothing.
 */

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


/*
 * Removes contacts from the local store and sends best-effort removals to connected radio nodes.
 * Both methods read the current slot list, keep connected nodes on the relevant network, and pick
 * the meshcore or meshtastic handle from getProtocol according to the contact's protocol. Send
 * failures are swallowed, so local deletion always goes ahead. removeContact sends first and
 * deletes afterwards, while removeContactsForNetwork deletes first and then sends using the
 * contact list the repository returned.
 */


    /**
     * Remove a contact from the mesh and the local database.
     * Sends a removal to every connected node on the networks the contact is present on,
     * then deletes the contact, its direct messages and its protocol state.
     */
    suspend fun removeContact(contactId: String): Result<Unit> {
        // An unknown id fails here, before any send or deletion.
        val contact = contactRepository.getById(contactId)
            ?: return Result.failure(IllegalStateException("Contact not found"))

        // Send on-mesh removal on every connected network the contact is heard on.
        val presences = contactRepository.getPresences(contactId)
        // Unlike the network-wide removal, nodes here are not filtered by protocol. A handle
        // without the matching meshcore or meshtastic part does nothing because of the safe call.
        presences.forEach { presence ->
            val connectedNodes = _slots.value
                .mapNotNull { it.node }
                .filter { it.networkId == presence.networkId && isConnected(it.id) }
            connectedNodes.forEach { node ->
                val protocol = getProtocol(node.id) ?: return@forEach
                // Swallowing per-node exceptions lets the loop reach the remaining nodes and the
                // local deletion.
                try {
                    when (contact.protocol) {
                        NodeProtocol.MESHCORE -> {
                            val fullKey = contact.publicKey ?: return@forEach
                            protocol.meshcore?.removeContact(fullKey)
                        }
                        NodeProtocol.MESHTASTIC -> {
                            // hexUserId is read as base 16, so "1a2b" gives 6699. A non-hex id
                            // skips the node.
                            val nodenum = contact.hexUserId.toLongOrNull(16) ?: return@forEach
                            protocol.meshtastic?.removeContactByNodenum(nodenum)
                        }
                        // Nothing to remove on the air for APRS.
                        NodeProtocol.APRS -> {}
                    }
                } catch (e: Exception) {}
            }
        }

        // This runs even when no node was connected or every send failed.
        contactRepository.deleteById(contactId)
        messageRepository.deleteForDmContact(contactId)
        forgetContactInProtocols(contactId)
        return Result.success(Unit)
    }

    /**
     * Remove the contacts of [networkId] through the repository (passing [preserveFavorites]
     * on), delete the direct messages of those that are no longer stored, and send a
     * best-effort on-mesh removal for each removed contact over the connected nodes of the
     * same protocol on this network. Returns how many contacts were removed.
     */
    suspend fun removeContactsForNetwork(
        networkId: String,
        preserveFavorites: Boolean,
    ): Result<Int> {
        val removed = contactRepository.removeContactsForNetwork(networkId, preserveFavorites)
        // Drop messages only for contacts that are no longer stored at all.
        for (contact in removed) {
            val still = contactRepository.getById(contact.id)
            if (still == null) messageRepository.deleteForDmContact(contact.id)
        }

        // Best-effort on-mesh removal for each removed contact, over every connected
        // device of the same protocol on this network.
        val connectedNodes = _slots.value
            .mapNotNull { it.node }
            .filter { it.networkId == networkId && isConnected(it.id) }
        // Sends use the publicKey and hexUserId kept in removed, because the stored rows may
        // already be gone.
        removed.forEach { contact ->
            connectedNodes
                .filter { it.protocol == contact.protocol }
                .forEach { node ->
                    val protocol = getProtocol(node.id) ?: return@forEach
                    try {
                        when (contact.protocol) {
                            NodeProtocol.MESHCORE -> {
                                val fullKey = contact.publicKey ?: return@forEach
                                protocol.meshcore?.removeContact(fullKey)
                            }
                            NodeProtocol.MESHTASTIC -> {
                                val nodenum = contact.hexUserId.toLongOrNull(16) ?: return@forEach
                                protocol.meshtastic?.removeContactByNodenum(nodenum)
                            }
                            NodeProtocol.APRS -> {}
                        }
                    } catch (e: Exception) {}
                }
        }
        // This counts the contacts the repository reported, not successful sends, and is zero when
        // none matched.
        return Result.success(removed.size)
    }


/*
 * NodeManager keeps the current connection slots in a state flow and the per-node protocol
 * handlers in a map guarded by a lock, and runs per-node tasks against them. Removing a contact
 * first drops its presence on one network, then makes a best-effort device-side removal on each
 * connected node of that network and protocol, then clears the stored DMs and handler state.
 * Status and device-config calls resolve a node to its APRS station identity or its protocol
 * handler. An APRS station identity takes priority over any Meshtastic handler.
 */


    /**
     * Remove [contactId] from [networkId]'s roster on the device:
     *  - Meshtastic: remove the contact by its node number.
     *  - MeshCore: tell the radio to remove the contact by its public key.
     *  - APRS: nothing (no device store).
     * Then drop our imported presence and any DMs keyed to this contact. Every radio
     * write is best-effort: an unreachable device must not strand the local cleanup.
     */
    suspend fun removeContactFromNetwork(
        contactId: String,
        networkId: String,
    ): Result<Boolean> {
        // A missing contact fails before any presence, radio or message change is made.
        val contact =
            contactRepository.getById(contactId)
                ?: return Result.failure(IllegalStateException("Contact not found"))

        // Remove our imported presence for this contact from the one network.
        val removed = contactRepository.removePresence(contactId, networkId)

        // Only nodes that are on the target network and whose slot is connected get a device-side
        // removal.
        val protocolContacts =
            _slots.value
                .mapNotNull { it.node }
                .filter { it.networkId == networkId && isConnected(it.id) }

        for (node in protocolContacts) {
            if (node.protocol != contact.protocol) continue
            val protocol = getProtocol(node.id) ?: continue
            try {
                when (contact.protocol) {
                    NodeProtocol.MESHTASTIC -> {
                        // hexUserId is parsed as base 16, so "1a" gives node number 26. An
                        // unparsable id skips only this node.
                        val nodeNum = contact.hexUserId.toLongOrNull(16) ?: continue
                        protocol.meshtastic?.removeContactByNodenum(nodeNum)
                    }
                    NodeProtocol.MESHCORE -> {
                        val publicKey = contact.publicKey ?: continue
                        protocol.meshcore?.removeContact(publicKey)
                    }
                    NodeProtocol.APRS -> {
                        // APRS has no device-side contact store; removal is local-only.
                    }
                }
            } catch (e: Exception) {
                // Best-effort: a failed radio write must not stop the local cleanup.
            }
        }

        // The device-side removals above run even when no presence was removed. Messages and
        // handler state are cleared only when a presence was removed.
        if (!removed) return Result.success(false)

        // Drop the persisted messages of this contact's DM conversation.
        messageRepository.deleteForDmContact(contactId)

        // Let every connected Meshtastic handler forget the contact.
        forgetContactInProtocols(contactId)

        return Result.success(true)
    }

    internal suspend fun forgetContactInProtocols(contactId: String) {
        // The handler list is copied under the lock and the lock is released before the suspending
        // forgetContact calls, so those calls never run while the lock is held.
        mapsLock.lock()
        val handlers =
            try {
                protocolHandlers.values.toList()
            } finally {
                mapsLock.unlock()
            }
        for (protocol in handlers) {
            protocol.meshtastic?.forgetContact(contactId)
        }
    }

    /** True if [nodeId]'s slot is in the Connected state. */
    fun isConnected(nodeId: String): Boolean =
        slotForNode(nodeId)?.state?.isConnected == true

    /**
     * Returns null when the node has no handler or no Meshtastic handler. forceRefresh and
     * onProgress are passed through unchanged.
     */
    suspend fun fetchDeviceConfig(
        nodeId: String,
        forceRefresh: Boolean = false,
        onProgress: suspend (current: Int, total: Int) -> Unit = { _, _ -> },
    ): DeviceConfigSerializer.RawDeviceConfig? {
        val protocol = getProtocol(nodeId) ?: return null
        return protocol.meshtastic?.fetchFullConfig(forceRefresh, onProgress)
    }

    /**
     * Current status string for [nodeId]. APRS stations read their station's
     * status text; otherwise the Meshtastic handler's cached status message, or `null`.
     */
    fun statusMessageOf(nodeId: String): String? =
        aprsStationOf(nodeId)?.station?.statusText
            ?: getProtocol(nodeId)?.meshtastic?.cachedStatusMessage()

    /** True when [nodeId] can get a status message: an APRS station, or a node
     *  whose Meshtastic handler supports status messages. */
    fun supportsStatusMessage(nodeId: String): Boolean =
        aprsStationOf(nodeId) != null ||
            getProtocol(nodeId)?.meshtastic?.supportsStatusMessage() == true

    /**
     * Set the status text on the node that owns [nodeId]. APRS stations store the
     * trimmed text on their station; Meshtastic nodes write it to the device; no-op
     * when the node can't hold one.
     */
    suspend fun setStatusMessage(nodeId: String, status: String) {
        // An APRS identity wins, so an APRS node never reaches the Meshtastic branch. Only this
        // branch trims the text.
        aprsStationOf(nodeId)?.let {
            val sanitized = status.trim()
            aprsIdentities.updateStation(it.station.copy(statusText = sanitized))
            return
        }
        val protocol = getProtocol(nodeId) ?: return
        // Meshtastic receives the status exactly as given, without trimming.
        protocol.meshtastic?.setStatusMessage(status)
    }

    /** The [AprsStationIdentity] of the APRS node for [nodeId], or `null` if the
     *  node isn't APRS or has no current identity for its network. */
    private fun aprsStationOf(nodeId: String): AprsStationIdentity? {
        // An unknown node id, or a slot with no node, gives null.
        val node = slotForNode(nodeId)?.node ?: return null
        if (node.protocol != NodeProtocol.APRS) return null
        return aprsIdentities.current(node.networkId)
    }

/**
 * Coordinates which network each node is set to and keeps at most one active connection per
 * network, recording which nodes each node pushed off.
 */


    /**
     * Returns a failure without calling onPhase when the node or network is missing or their
     * protocols differ; otherwise the matching and APRS paths report DONE with 0 themselves, and
     * the other protocols hand onPhase to their own branch.
     */
    suspend fun applyNetwork(
        nodeId: String,
        networkId: String,
        force: Boolean = false,
        codingRate: Int? = null,
        txPower: Int? = null,
        role: Int? = null,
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
            NodeProtocol.MESHTASTIC -> applyNetworkMeshtastic(node, network, codingRate, txPower, role, onPhase)
            NodeProtocol.MESHCORE -> applyNetworkMeshCore(node, network, codingRate, txPower, onPhase)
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
    internal suspend fun enforceSingleConnectionPerNetwork(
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
            n != null && n.id != nodeId && n.networkId == networkId && slot.state.isActive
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


/*
 * Keeps per-node connection slots and network bookkeeping in step with the repositories. It
 * reconnects nodes that another node displaced, moves a node to a network and tells its protocol
 * handlers, and re-pushes a network's radio settings to a Meshtastic device. The shared state is
 * the `_slots` flow, the `displacedByNode` map guarded by `mapsLock`, and `activeNodeLock`, which
 * serializes writes of the active-node key. A restore runs in a fixed order: write the active-node
 * key, clear the flag in the repository, update the slot, then connect.
 */
/**
 * The repositories, the slots and `mapsLock` are internal, so other code in this module can use
 * them directly.
 */


    /**
     * Restore the nodes that were displaced by [nodeId]. Each displaced node that is still
     * marked as explicitly disconnected, is not already active and whose network has no other
     * active node gets its explicit-disconnect flag cleared and is reconnected with [connectNode].
     */
    internal suspend fun restoreDisplacedBy(nodeId: String) {
        // The set is removed under the lock and the lock is released before any suspending call,
        // so it is never held across repository or connect work. Because the entry is removed,
        // each set is restored at most once, and a missing key returns early.
        mapsLock.lock()
        val displaced = try {
            displacedByNode.remove(nodeId)
        } finally {
            mapsLock.unlock()
        } ?: return

        // Each displaced id is checked on its own, so a `continue` skips only that node.
        for (displacedId in displaced) {
            val displacedNode = nodeRepository.getById(displacedId) ?: continue
 // Only nodes still marked as explicitly disconnected are restored.
            if (!displacedNode.userExplicitlyDisconnected) continue
 // The peer is already connected/connecting; nothing to restore.
            if (slotForNode(displacedId)?.state?.isActive == true) continue

            val displacedNetId = displacedNode.networkId
 // Leave the node alone if another node on its network is already active.
            if (displacedNetId != null) {
                // A slot blocks the restore only if it belongs to a different node on the same
                // network and is active. For example, B on network N is skipped when C's slot on N
                // is active, but not because of B's own slot. Nodes with no network skip this
                // check.
                val networkTaken = _slots.value.any { slot ->
                    slot.node?.id != displacedId &&
                        slot.node?.networkId == displacedNetId &&
                        slot.state.isActive
                }
                if (networkTaken) continue
            }

            debugLog.log(
                displacedId, displacedNode.shortName,
                DebugLogEntry.Direction.EVENT,
                "Reconnecting: the node that displaced it moved to its own network",
            )

 // Make this node the active node of its network again.
            if (displacedNetId != null) {
                activeNodeLock.withLock {
                    appStateRepository.set(
                        AppStateKeys.activeNode(displacedNetId),
                        displacedId,
                    )
                }
            }

 // Clear the explicit-disconnect flag before reconnecting.
            nodeRepository.setExplicitDisconnect(displacedId, false)

            // This keeps the in-memory slot in line with the repository. If the slot has no node,
            // it stays null.
            updateSlot(displacedId) { s ->
                s.copy(
                    node = s.node?.copy(userExplicitlyDisconnected = false),
                )
            }

            // `displacedNode` was read before the flag was cleared, so a corrected copy is passed.
            connectNode(displacedNode.copy(userExplicitlyDisconnected = false))
        }
    }

    /**
     * The repository is written first and the node re-read, so the slot gets the stored network id
     * and network. If the node or its slot is missing, the method returns before protocols are
     * notified or the single-connection rule runs.
     */
    suspend fun associateNetwork(nodeId: String, networkId: String?) {
        nodeRepository.updateNetworkId(nodeId, networkId)
        val node = nodeRepository.getById(nodeId) ?: return
        slotForNode(nodeId) ?: return
        updateSlot(nodeId) { s -> s.copy(node = s.node?.copy(networkId = node.networkId, network = node.network)) }
 // Notify protocols of network association change
        getProtocol(nodeId)?.let { proto ->
            proto.meshtastic?.onNetworkAssociated(node.networkId)
            proto.meshcore?.onNetworkAssociated(node.networkId)
            proto.aprs?.onNetworkAssociated(node.networkId)
        }
        // A null network only clears the association and enforces nothing.
        if (networkId != null) enforceSingleConnectionPerNetwork(nodeId)
    }
    /**
     * Re-push the network's radio settings to a connected **Meshtastic** node. Returns failure
     * if the node has no active Meshtastic protocol or the device's config could not be read.
     */
    private suspend fun applyNetworkMeshtastic(
        node: Node,
        network: Network,
        codingRate: Int?,
        txPower: Int?,
        role: Int?,
        onPhase: (ApplyNetworkPhase, Int) -> Unit,
    ): Result<Unit> {
        val protocol = getProtocol(node.id)
        val meshtasticProtocol = protocol?.meshtastic
        if (protocol == null || meshtasticProtocol == null) return Result.failure(IllegalStateException("Not connected"))
        onPhase(ApplyNetworkPhase.PROTOCOL_WRITE, 0)
        // Progress from the fetch is ignored. A null result becomes a failure.
        val configs = meshtasticProtocol.fetchFullConfig(false) { _, _ -> }
            ?: return Result.failure(IllegalStateException("Could not read cached config"))
        // A missing section falls back to an empty array as the base for the new LoRa section.
        val currentLoRa = configs.configs[5] ?: ByteArray(0)
        var lora = DeviceConfigSerializer.buildLoRaSection(currentLoRa, network)
 // Apply the caller's coding rate and tx power on top of the network's LoRa section.
        if (codingRate != null && txPower != null) {
            // The overrides apply only when both values are given. A single one is ignored.
            lora = DeviceConfigSerializer.buildLoRaRadioOverrides(lora, codingRate, txPower)
        }
        val existingDeviceConfig = configs.configs[0] ?: ByteArray(0)
        // A null role never counts as changed.
        val roleChanged = role != null && DeviceConfigSerializer.readDeviceRole(existingDeviceConfig) != role
        val needsNodeReboot = meshtasticProtocol.configWriteDropsLink(5) || roleChanged
        // Both writes go through one edit transaction, told whether the node needs a reboot.
        val newSection = Ref.ObjectRef<ByteArray>().apply { element = lora }
        meshtasticProtocol.inEditTransaction(
            needsNodeReboot,
            ApplyNetworkMeshtasticBlock(
                meshtasticProtocol, newSection, roleChanged, existingDeviceConfig, role, this, node, network, configs,
            ),
        )
        // DONE is reported only after the transaction block returns.
        onPhase(ApplyNetworkPhase.DONE, 0)
        return Result.success(Unit)
    }

/*
 * Coordinates node settings changes by loading nodes and identities from repositories, then
 * writing to the connected node over its Meshtastic, MeshCore or APRS path. Each public method
 * returns a Result, and precondition failures come back as IllegalStateException failures rather
 * than thrown errors. Live protocol handles come from getProtocol by node id, and connection-slot
 * state is changed through slotForNode and updateSlot. Identity application runs without
 * cancellation so that it finishes once it has started.
 */

    /**
     * Records that the radio takeover was acknowledged for [nodeId] and, if the node has a
     * connection slot, marks the slot's node the same way.
     */
    suspend fun acknowledgeRadioTakeover(nodeId: String) {
        nodeRepository.setRadioTakeoverAcknowledged(nodeId, true)
        // The repository flag is always written first; the slot copy is only updated when the node
        // currently has a slot.
        if (slotForNode(nodeId) == null) return
        updateSlot(nodeId) { s ->
            s.copy(node = s.node?.copy(radioTakeoverAcknowledged = true))
        }
    }

    private suspend fun applyNetworkMeshCore(
        node: Node,
        network: Network,
        codingRate: Int?,
        txPowerDbm: Int?,
        onPhase: (ApplyNetworkPhase, Int) -> Unit,
    ): Result<Unit> {
        // Without a connected MeshCore handle this fails before any phase is reported, so onPhase
        // is never called.
        val mc = getProtocol(node.id)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        onPhase(ApplyNetworkPhase.PROTOCOL_WRITE, 0)
        // Requested coding rate, else the node's recorded one, else 5.
        val cr = codingRate ?: node.codingRate ?: 5
        mc.applyRadio(network, cr, txPowerDbm)
        // The network association is recorded only after applyRadio returns; if applyRadio throws,
        // the exception propagates and no association or DONE phase follows.
        associateNetwork(node.id, network.id)
        onPhase(ApplyNetworkPhase.DONE, 0)
        return Result.success(Unit)
    }

    /**
     * Writes the coding rate and TX power (and optionally the device role) to the node over its
     * protocol. On Meshtastic the result tells whether anything was changed.
     */
    suspend fun applyRadioOverrides(
        nodeId: String,
        codingRate: Int,
        txPower: Int,
        role: Int? = null,
    ): Result<Boolean> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        return when (node.protocol) {
            // APRS has no radio settings to write here, so nothing is sent and the result reports
            // no change.
            NodeProtocol.APRS -> Result.success(false)
            NodeProtocol.MESHTASTIC -> {
                val mp = getProtocol(nodeId)?.meshtastic
                    ?: return Result.failure(IllegalStateException("Not connected"))
                // Reads the cached configuration with a no-op progress callback; a null result
                // fails before any write.
                val cached = mp.fetchFullConfig(false) { _, _ -> }
                    ?: return Result.failure(IllegalStateException("Could not read cached config"))
                // An absent first config entry becomes an empty array, which both the role read
                // and the merges then receive.
                val raw = cached.configs[0] ?: ByteArray(0)
                // A null role never counts as a change.
                val roleChanged = role != null && DeviceConfigSerializer.readDeviceRole(raw) != role
                // A missing recorded TX power compares as 0, so a node with null txPower and a
                // request of 0 is treated as unchanged.
                val radioChanged = codingRate != node.codingRate || txPower != (node.txPower ?: 0)
                // True when a changed LoRa section drops the link or the role changes in this call.
                val rebooting = (radioChanged && mp.configWriteDropsLink(5)) || roleChanged
                mp.inEditTransaction(rebooting) {
                    // The LoRa overrides are built from the cached LoRa section and the role from
                    // the original device section.
                    applyRadioOverridesBlock(radioChanged, cached, codingRate, txPower, mp, roleChanged, raw, role)
                }
                Result.success(radioChanged || roleChanged)
            }
            NodeProtocol.MESHCORE -> {
                val mc = getProtocol(nodeId)?.meshcore
                    ?: return Result.failure(IllegalStateException("Not connected"))
                // Bandwidth, spread factor and frequency are checked in that order, and each must
                // be positive; a null or 0 value fails before anything is sent.
                val bandwidth = node.bandwidth?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current bandwidth"))
                val spreadFactor = node.spreadFactor?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current spread factor"))
                val frequency = node.frequency?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current frequency"))
                mc.applyRadioOverrides(bandwidth, spreadFactor, frequency, codingRate, txPower)
                // MeshCore always reports false here, even after the overrides were sent.
                Result.success(false)
            }
        }
    }

    /** Applies [identityId] to [nodeId] without letting cancellation interrupt it. */
    suspend fun applyIdentity(nodeId: String, identityId: String): Result<Unit> {
        // Once started, the lookup, checks and write run to completion even if the calling
        // coroutine is cancelled.
        return withContext(NonCancellable) {
            applyIdentityUncancelled(nodeId, identityId)
        }
    }

    private suspend fun applyIdentityUncancelled(nodeId: String, identityId: String): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        val identity = identityRepository.getById(identityId)
            ?: return Result.failure(IllegalStateException("Identity not found"))
        // A protocol mismatch fails with the identity's lowercased protocol name; for example,
        // MESHCORE is shown as "meshcore".
        if (identity.protocol != node.protocol) {
            return Result.failure(
                IllegalStateException(
                    "That identity is for ${identity.protocol.name.lowercase()} nodes"
                )
            )
        }
        when (node.protocol) {
            NodeProtocol.MESHTASTIC -> return applyMeshtasticIdentity(nodeId, node, identity)
            NodeProtocol.MESHCORE -> return applyMeshCoreIdentity(nodeId, node, identity)
            NodeProtocol.APRS -> {
                // The identity becomes the active one of the TNC's APRS network.
                val networkId = node.networkId ?: return Result.failure(
                    IllegalStateException("Add this TNC to an APRS network first.")
                )
                // The APRS identity is set on the network, so it applies to every node that shares
                // that networkId.
                aprsIdentities.setActive(networkId, identity.id)
            }
        }
        return Result.success(Unit)
    }


/*
 * Applies a stored identity, meaning its private key and name, to a connected node over Meshtastic
 * or MeshCore, and keeps the local repositories in step. The Meshtastic path rebuilds the security
 * section and sets the owner name inside one edit transaction, then records the name on the stored
 * node. The MeshCore path imports the key only when needed, renames the node, and re-reads its
 * self info. It then either copies the live public key onto the identity or writes the identity's
 * names into the stored node and its slot. When the key write changes the node's hex id,
 * selfContactId maps the old and new hex ids to contact ids so that message references can be
 * moved.
 */

    /**
     * Writes the private key of [identity] into the connected Meshtastic node. The security
     * section is rebuilt from the cached one (or from nothing) and applied inside one edit
     * transaction.
     */
    private suspend fun applyMeshtasticIdentity(
        nodeId: String,
        node: Node,
        identity: Identity,
    ): Result<Unit> {
        val meshtastic = getProtocol(nodeId)?.meshtastic
            ?: return Result.failure(IllegalStateException("Not connected"))

        // A missing cached section is passed to the builder as an empty array rather than null.
        var security = meshtastic.cachedSecuritySection() ?: ByteArray(0)
        security = DeviceConfigSerializer.buildSecurityWithPrivateKey(security, identity.privateKey)
        meshtastic.inEditTransaction {
            meshtastic.applyConfigSection(7, security)
            meshtastic.setOwnerLongName(identity.name)
            // The stored node keeps its short name, role and hex id, and only its long name takes
            // the identity's name.
            nodeRepository.updateNodeInfo(nodeId, node.shortName, identity.name, node.role, node.hexId)
        }
        return Result.success(Unit)
    }

    /**
     * Writes [identity] into the connected MeshCore node: imports the private key unless the node
     * already holds it, renames the node if needed, then re-reads the node's self info. When the
     * node's id changed, contact references move from the old self contact to the new one.
     */
    private suspend fun applyMeshCoreIdentity(
        nodeId: String,
        node: Node,
        identity: Identity,
    ): Result<Unit> {
        val meshcore = getProtocol(nodeId)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        // A blank name is rejected before anything is written, so the node is left untouched.
        if (identity.name.isBlank()) {
            return Result.failure(IllegalStateException("A MeshCore identity needs a name"))
        }

        // The key is only imported when the node does not already own it.
        val liveKeyIsAlready = identity.publicKey != null &&
            meshcore.selfPublicKey()?.contentEquals(identity.publicKey) == true
        // This is read before any import so it can be compared with the hex id the node reports
        // afterwards.
        val hexIdBeforeApply = meshcore.selfHexId().orEmpty()
        var keyWritten = false
        if (!liveKeyIsAlready) {
            val importOutcome = meshcore.importPrivateKey(identity.privateKey)
            // Any import outcome other than Ok returns here, before any rename, so the node keeps
            // its old name.
            if (importOutcome !is MeshCoreIdentityOutcome.Ok) return Result.failure(
                IllegalStateException(importFailureMessage(importOutcome)),
            )
            keyWritten = true
        }

        // A failed rename after a successful key write gets its own message, because the node's
        // key has already changed.
        if (identity.name != meshcore.selfDeviceName()) {
            val renameOutcome = meshcore.setAdvertName(identity.name)
            if (renameOutcome !is MeshCoreIdentityOutcome.Ok) {
                val nameProblem = renameFailureMessage(renameOutcome)
                return Result.failure(
                    IllegalStateException(
                        if (keyWritten) {
                            "The key was written but the node kept its old name: $nameProblem"
                        } else {
                            nameProblem
                        },
                    ),
                )
            }
        }

        val refreshed = meshcore.refreshSelfInfo()
        val liveKey = meshcore.selfPublicKey()

        // Store the node's live public key on the identity when it differs.
        if (refreshed && liveKey != null && identity.publicKey?.contentEquals(liveKey) != true) {
            identityRepository.upsert(identity.copy(publicKey = liveKey, updatedAtMs = currentTimeMs()))
        }

        if (!refreshed) {
            // Without fresh self info, the stored node and its slot take the identity's names.
            val shortName = meshCoreShortName(identity.name) ?: ""
            nodeRepository.updateNodeInfo(nodeId, shortName, identity.name, node.role, node.hexId)
            if (slotForNode(nodeId) != null) {
                updateSlot(nodeId) { slot ->
                    slot.copy(node = slot.node?.copy(shortName = shortName, longName = identity.name))
                }
            }
        }

        val hexIdAfterApply = meshcore.selfHexId().orEmpty()
        // References move only when a key was written and the node now reports a different,
        // non-empty hex id; an empty hex id before the apply maps to "<nodeId>:local".
        if (!keyWritten || hexIdAfterApply.isEmpty() || hexIdAfterApply == hexIdBeforeApply) {
            return Result.success(Unit)
        }
        val fromContactId = selfContactId(nodeId, hexIdBeforeApply, NodeProtocol.MESHCORE)
        val toContactId = selfContactId(nodeId, hexIdAfterApply, NodeProtocol.MESHCORE)
        // Both hex ids can resolve to the same contact id, and then nothing is renamed.
        if (fromContactId != toContactId) {
            contactRepository.renameContactReferences(fromContactId, toContactId)
        }
        return Result.success(Unit)
    }

    /**
     * The contact id the local node's own messages belong to: "<nodeId>:local" when [hexId] is
     * empty, otherwise the contact known by that hex id, or a provisional id built from it.
     */
    suspend fun selfContactId(nodeId: String, hexId: String, protocol: NodeProtocol): String =
        if (hexId.isEmpty()) {
            "$nodeId:local"
        } else {
            // An unknown hex id falls back to the provisional id.
            contactRepository.findIdByHex(hexId, protocol)
                ?: Contact.provisionalMeshtasticId(hexId)
        }

    /**
     * The checks run in order, so a Disabled outcome never reaches the key-rejection test, and a
     * rejection matched by isKeyRejection gets the reserved-prefix advice instead of an error
     * code.
     */
    private fun importFailureMessage(outcome: MeshCoreIdentityOutcome): String = when {
        outcome is MeshCoreIdentityOutcome.Disabled ->
            "This node's firmware was built without private-key import, so its identity can't be changed from the app."
        outcome.isKeyRejection ->
            "The node rejected this key. About one generated key in 128 lands on a reserved public-key prefix — generate a new key for this identity and try again."
        outcome is MeshCoreIdentityOutcome.Rejected ->
            "The node refused the key: ${meshCoreErrorText(outcome.code?.wire ?: -1)}."
        else -> "The node did not answer."
    }

    /**
     * Returns lowercase phrases so they can follow the colon in the key-written message, and a
     * missing code is passed on as -1.
     */
    private fun renameFailureMessage(outcome: MeshCoreIdentityOutcome): String = when (outcome) {
        is MeshCoreIdentityOutcome.Disabled -> "this firmware does not support renaming"
        is MeshCoreIdentityOutcome.Rejected -> meshCoreErrorText(outcome.code?.wire ?: -1)
        else -> "the node did not answer"
    }


/*
 * Carries out node-level actions that involve both a live protocol link and the app's stored data.
 * These actions are saving a MeshCore node's private key into the identity library, settling
 * identity conflicts, toggling Meshtastic's MQTT flag and wiping the own position. Each action
 * first looks up the node in the node repository, or the protocol link for the node id. When
 * either is absent, it returns a failed Result with a readable message. Writes to the node go
 * through the Meshtastic edit transaction. App-side changes go to the node, contact and identity
 * repositories and to the live slot.
 */

    /**
     * MeshCore: pull the node's private key off the node and store it in the
     * app's identity library — updating the entry that already holds this
     * private key, or creating a new one.
     */
    suspend fun saveNodeIdentityToLibrary(nodeId: String): Result<Identity> {
        // The node lookup and protocol check come before the link is asked anything, so a missing
        // node or a Meshtastic node fails without any radio traffic.
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        if (node.protocol != NodeProtocol.MESHCORE)
            return Result.failure(IllegalStateException("Saving a node's key is MeshCore-only"))
        val protocol = getProtocol(nodeId)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        // Only an Ok outcome carries a key. Disabled, Rejected and any other outcome each map to
        // their own failure message. A Rejected outcome without a code passes -1 to the error-text
        // lookup.
        val outcome = protocol.exportPrivateKey()
        val privateKey =
            (outcome as? MeshCoreIdentityOutcome.Ok)?.privateKey
                ?: return Result.failure(IllegalStateException(
                    when (outcome) {
                        is MeshCoreIdentityOutcome.Disabled ->
                            "This node's firmware was built without private-key export, so its " +
                                "key can't be saved."
                        is MeshCoreIdentityOutcome.Rejected ->
                            "The node refused: ${meshCoreErrorText(outcome.code?.wire ?: -1)}."
                        else -> "The node did not answer."
                    },
                ))

        val now = currentTimeMs()
        val publicKey = protocol.selfPublicKey()
        val deviceName = protocol.selfDeviceName().orEmpty()
        // Matching on the private key rather than an id means saving the same node twice updates
        // one library entry instead of adding a duplicate.
        val existing = identityRepository.getByPrivateKey(privateKey, NodeProtocol.MESHCORE)
        // On update, a blank device name or a null public key keeps the stored value, so an
        // incomplete reply never erases known data. For example, a blank name with a fresh public
        // key changes only the key and the update time.
        val identity = existing
            ?.copy(
                name = deviceName.ifBlank { null } ?: existing.name,
                publicKey = publicKey ?: existing.publicKey,
                updatedAtMs = now,
            )
            ?: Identity(
                id = generateUuid(),
                name = deviceName,
                "",
                publicKey = publicKey,
                privateKey = privateKey,
                createdAtMs = now,
                updatedAtMs = now,
                protocol = NodeProtocol.MESHCORE,
            )
        identityRepository.upsert(identity)
        return Result.success(identity)
    }

    /**
     * Resolves an identity conflict by keeping the stored identity and
     * applying it back to the node.
     */
    suspend fun resolveIdentityConflictKeepStored(conflict: IdentityConflict): Result<Unit> {
        // The reconciler runs first, then the stored identity is pushed to the node. The caller
        // sees only the result of the apply step.
        identityReconciler.resolveKeepStored(conflict)
        return applyIdentity(conflict.nodeId, conflict.existing.id)
    }

    /** Resolves an identity conflict by keeping the node's current keys. */
    suspend fun resolveIdentityConflictOverwrite(conflict: IdentityConflict) {
        // Unlike the keep-stored path, nothing is written to the node here.
        identityReconciler.resolveOverwrite(conflict)
    }

    // ─── Channel messages to MQTT (Meshtastic) ───────────────────────────────

    /**
     * Sets `LoRaConfig.okToMqtt` read-modify-write, starting from the node's
     * cached LoRa section. A no-op when the flag already matches; fails when
     * the node isn't connected over Meshtastic or its LoRa config hasn't been
     * read yet.
     */
    suspend fun applyOkToMqtt(nodeId: String, enabled: Boolean): Result<Unit> {
        val protocol = getProtocol(nodeId)?.meshtastic
            ?: return Result.failure(IllegalStateException("Not connected"))
        val lora = protocol.cachedLoraSection()
            ?: return Result.failure(
                IllegalStateException("The node's LoRa config hasn't been read yet"),
            )
        // Returning early avoids a config write, and with it a possible link drop, when the flag
        // already holds the wanted value.
        if (DeviceConfigSerializer.readLoRaOkToMqtt(lora) == enabled) return Result.success(Unit)

        // The new section is built from the cached one, so every other LoRa field is written back
        // unchanged.
        val serialized = DeviceConfigSerializer.buildLoRaOkToMqtt(lora, enabled)
        // The protocol decides whether this config write drops the link.
        protocol.inEditTransaction(protocol.configWriteDropsLink(5), ApplyOkToMqttBlock(protocol, serialized))
        return Result.success(Unit)
    }

    /**
     * Runs [block] inside [nodeId]'s Meshtastic edit transaction when it has
     * a Meshtastic link. Nodes without one (or not connected) just run the
     * block.
     */
    suspend fun <T> inEditTransaction(
        nodeId: String,
        dropsLink: Boolean = true,
        block: suspend () -> T,
    ): T {
        // Without a Meshtastic link the block runs directly, so callers can wrap edits the same
        // way for every protocol.
        val protocol = getProtocol(nodeId)?.meshtastic ?: return block()
        return protocol.inEditTransaction(dropsLink, block)
    }

    /**
     * Wipes the own position — the node's fixed position (when connected over
     * Meshtastic) and this app's stored copies of it.
     */
    suspend fun forgetOwnPosition(nodeId: String): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        // The node-side removal is attempted only when a Meshtastic link exists. The local wipe
        // runs either way, so an offline node still loses the app's stored copies.
        getProtocol(nodeId)?.meshtastic?.removeFixedPosition()
        forgetOwnPositionLocally(node)
        return Result.success(Unit)
    }

    /**
     * App-side part of a position wipe: the node's stored fixed position, the
     * positions of saved contacts with the node's hex id and protocol, and the
     * position held by the live slot's node.
     */
    internal suspend fun forgetOwnPositionLocally(node: Node) {
        nodeRepository.clearFixedPosition(node.id)
        if (node.hexId.isNotEmpty()) {
            // Contacts are matched by hex id and then by protocol, so a contact with the same hex
            // id on the other protocol keeps its position.
            contactRepository.getByHex(node.hexId)
                .filter { it.protocol == node.protocol }
                .forEach { contactRepository.clearPosition(it.id) }
        }
        // The live slot's node copy also loses latitude, longitude and altitude, so the wiped
        // position is not still held in memory. A slot with no node stays null.
        updateSlot(node.id) {
            it.copy(node = it.node?.copy(fixedLatitudeE7 = null, fixedLongitudeE7 = null, fixedAltitudeMeters = null))
        }
    }


/*
 * Drives position and device-configuration writes on a connected Meshtastic node. Each public
 * method first resolves the node through NodeRepository, and the position methods also reject
 * non-Meshtastic nodes. Each then gets the meshtastic handle from getProtocol and does its writes
 * inside that handle's inEditTransaction block. When flooding a position, coordinates come from
 * the phone first, then the linked contact, then the node's stored fixed coordinates. Outcomes are
 * reported as Result values, except applyDeviceConfig, which returns nothing.
 */
  // -- Position config ------------------------------------------------------

  /**
   * Apply a PositionMode to the device. Merges the mode into the cached
   * Position section (or an empty one when nothing is cached) via
   * [DeviceConfigSerializer.buildPositionSection] and writes the result
   * inside an edit transaction.
   */
  suspend fun applyPositionConfig(
    nodeId: String,
    mode: DeviceConfigSerializer.PositionMode,
  ): Result<Unit> {
    // Checks run in a fixed order. An unknown node reports "Node not found" even if it is also
    // disconnected, and a non-Meshtastic node is rejected before the connection is looked at.
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Position config is Meshtastic-only"))
    }
    // A null handle and a handle with no meshtastic part both end here as "Not connected", before
    // anything is built or written.
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // When nothing is cached, an empty ByteArray is passed in place of null.
    val merged = DeviceConfigSerializer.buildPositionSection(
      currentBytes = meshtastic.cachedPositionSection() ?: ByteArray(0),
      mode = mode,
    )

    // Only OFF leads to removeFixedPosition; every other mode writes the section alone.
    val isOff = mode == DeviceConfigSerializer.PositionMode.OFF
    // The section write, the removal that follows it for OFF and the stored flag run in one
    // transaction; the log entry is written only after it returns.
    meshtastic.inEditTransaction(
      block = ApplyPositionConfigBlock(meshtastic, merged, isOff, this, node, mode, nodeId),
    )
    debugLog.log(
      nodeId = nodeId,
      nodeShortName = node.shortName,
      direction = DebugLogEntry.Direction.OUT,
      summary = "Position mode $mode",
    )
    return Result.success(Unit)
  }

  /**
   * Switch the node to FIXED position mode and push the given
   * coordinates and altitude inside a single edit transaction.
   */
  suspend fun applyFixedPosition(
    nodeId: String,
    latitudeE7: Int,
    longitudeE7: Int,
    altitudeMeters: Int,
  ): Result<Unit> {
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Fixed position is Meshtastic-only"))
    }
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // The mode is forced to FIXED whatever mode the node is in now, so this call also switches the
    // node's position mode.
    val merged = DeviceConfigSerializer.buildPositionSection(
      currentBytes = meshtastic.cachedPositionSection() ?: ByteArray(0),
      mode = DeviceConfigSerializer.PositionMode.FIXED,
    )

    meshtastic.inEditTransaction {
      meshtastic.applyConfigSection(1, merged)
      meshtastic.setFixedPosition(latitudeE7, longitudeE7, altitudeMeters)
      // The local record is updated after the device calls, inside the transaction.
      nodeRepository.setFixedPosition(nodeId, latitudeE7, longitudeE7, altitudeMeters)
    }
    return Result.success(Unit)
  }

  /**
   * Broadcast a one-shot position with a hop limit of 7. Uses the phone's
   * current location when the node takes its position from the phone,
   * otherwise (or when there is no fix) falls back to the linked contact's
   * position or the node's fixed coordinates; fails if none is available.
   */
  suspend fun floodPosition(nodeId: String): Result<Unit> {
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Flood position is Meshtastic-only"))
    }
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // The elvis applies to the whole when expression. A phone-positioned node with no current fix
    // and any node not positioned by the phone both fall through to nodeLatestPositionE7.
    val coords: Pair<Int, Int>? =
      when {
        node.phoneProvidesPosition ->
          locationProvider.currentLocation()?.let { fix ->
            fix.latitudeE7 to fix.longitudeE7
          }
        else -> null
      } ?: nodeLatestPositionE7(node)

    // This is null only when the phone, the contact and the fixed coordinates all gave nothing,
    // and then nothing is sent or logged.
    val final = coords ?: return Result.failure(IllegalStateException("No position available"))
    meshtastic.sendPositionUpdate(
      latitudeE7 = final.first,
      longitudeE7 = final.second,
      hopLimit = 7,
    )
    debugLog.log(
      nodeId = nodeId,
      nodeShortName = node.shortName,
      direction = DebugLogEntry.Direction.OUT,
      summary = "Flood position lat=${final.first} lon=${final.second} hop=7",
    )
    return Result.success(Unit)
  }

  /**
   * The contact found by the node's hex id and protocol is used first. The stored fixed
   * coordinates are used only when there is no such contact or it has no position.
   */
  private suspend fun nodeLatestPositionE7(node: Node): Pair<Int, Int>? {
    val phoneId = contactRepository.findIdByHex(node.hexId, node.protocol)
    val fromContact = phoneId?.let { contactRepository.getById(it)?.position }
    if (fromContact != null) {
      // Degrees become E7 integers by scaling and truncating toward zero, e.g. 47.5 gives
      // 475000000 and -122.25 gives -1222500000. ±180 degrees scales to ±1800000000, which still
      // fits in an Int.
      return (fromContact.latitude * 1e7).toInt() to (fromContact.longitude * 1e7).toInt()
    }
    val e7Lat = node.fixedLatitudeE7
    val e7Lon = node.fixedLongitudeE7
    // A half-set pair, with only latitude or only longitude, counts as no position.
    return if (e7Lat != null && e7Lon != null) e7Lat to e7Lon else null
  }

  // -- Device config (radio / display) -------------------------------------

  /**
   * Apply a set of decoded sections to the companion inside a single
   * edit transaction. The transaction is told to expect a dropped link
   * when the batch holds more than one change and at least one of them
   * is a write known to drop the link.
   */
  suspend fun applyDeviceConfig(
    nodeId: String,
    changes: List<DeviceConfigSerializer.SectionChange>,
  ) {
    // When not connected, the changes are dropped and the caller gets no signal.
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return
    // This asks the same per-type question as the loop below, but over the whole batch before any
    // write, so the transaction can be told up front.
    val anyDropsLink =
      changes.any { change ->
        when (change) {
          is DeviceConfigSerializer.SectionChange.Config -> meshtastic.configWriteDropsLink(change.configType)
          is DeviceConfigSerializer.SectionChange.ModuleConfig -> meshtastic.moduleConfigWriteDropsLink(change.moduleType)
          is DeviceConfigSerializer.SectionChange.Channel -> false
        }
      }
    // A single-change batch is passed through as is.
    val isMultiChange = changes.size > 1
    // For example, a lone link-dropping Config change gives false, but the same change plus a
    // Channel change gives true.
    val expectsLinkDrop = anyDropsLink && isMultiChange

    // Changes are written in list order, with one write call per change chosen by its section
    // kind.
    meshtastic.inEditTransaction(expectsLinkDrop) {
      for (change in changes) {
        when (change) {
          is DeviceConfigSerializer.SectionChange.Config -> {
            meshtastic.applyConfigSection(change.configType, change.sectionBytes)
          }
          is DeviceConfigSerializer.SectionChange.ModuleConfig -> {
            meshtastic.applyModuleConfigSection(change.moduleType, change.sectionBytes)
          }
          is DeviceConfigSerializer.SectionChange.Channel -> {
            meshtastic.sendSetChannel(change.index, change.name, change.psk)
          }
        }
        // Stop after the first write that is known to drop the link.
        val drops =
          when (change) {
            is DeviceConfigSerializer.SectionChange.Config -> meshtastic.configWriteDropsLink(change.configType)
            is DeviceConfigSerializer.SectionChange.ModuleConfig -> meshtastic.moduleConfigWriteDropsLink(change.moduleType)
            is DeviceConfigSerializer.SectionChange.Channel -> false
          }
        // Returning from the lambda ends both the loop and the transaction block, so changes
        // listed after a link-dropping write are not written by this call.
        if (drops) return@inEditTransaction
      }
    }
  }


/*
 * Keeps one connection slot per node in a state flow and drives reconnects and parameter changes
 * across those slots. Parameter updates close a live or failed connection, persist the new params,
 * rewrite the slot's node in place and then reconnect from the stored copy. The foreground
 * reconnect and the stale check each walk a snapshot of the slot list and launch or await connects
 * per node. The job map is read only under mapsLock, while the slot list is read through plain
 * value snapshots.
 */
/**
 * Manages multiple simultaneous node connections.
 *
 * Each node has its own connection slot holding its [Transport] connection.
 *
 * Thread safety: The per-node job map is guarded by [mapsLock].
 */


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
                    displayName = displayName,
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
            val node = s.node ?: return@updateSlot s
            s.copy(node = node.copy(userExplicitlyDisconnected = !enabled))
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
                scope.launch { probeStaleLink(node, conn) }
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


/*
 * Coordinates per-node connections: it holds each node's protocol handler, checks silent links
 * with a ping-and-wait probe, and settles which node may connect on a shared network. The maps are
 * touched only under the plain mapsLock, which is released before any suspension. activeNodeLock
 * is a coroutine Mutex because the active-node decision spans suspending repository calls. A
 * failed probe leads to disconnect and then connectNode for that node.
 */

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
            reconnectDisconnectedNodes()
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


/*
 * Coordinates the connection of each node by launching one coroutine job per node and keeping it
 * in a map. connectNode holds a per-node mutex while it checks the node's slot, whether its
 * network is inactive and whether it may connect, then launches runNodeConnection in the shared
 * scope. rebootNode sends a Meshtastic reboot and then either disconnects the node or hands it to
 * reconnectAfterSettings. reconnectAfterSettings drops the link, waits, tries connectNode again,
 * and otherwise marks the node disconnected in both the repository and its slot.
 */
/**
 * Multi-node connection coordinator.
 */


    /**
     * Starts the connection job for [node] unless it has no slot, its network
     * is inactive, another node already serves its network, or a job for it
     * is still running.
     */
    internal suspend fun connectNode(node: Node) {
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

        val reconnected = Ref.BooleanRef()
        // reconnected becomes true once the node's slot is connected again. A missing node leaves
        // it false, so the node falls through to being marked disconnected.
        withTimeoutOrNull(30000L) {
            reconnectAndAwait(nodeId, reconnected)
        }
        if (reconnected.element) return

        nodeRepository.updateConnectionState(nodeId, ConnectionState.Disconnected)
        // The slot is updated only while the node still has one.
        if (slotForNode(nodeId) != null) {
            updateSlot(nodeId) { it.copy(state = ConnectionState.Disconnected) }
        }
    }

/*
 * Routes each protocol event that arrives from a connected node. A first pass writes a one-line
 * summary to the debug log under the node's short name, and a second pass applies the event.
 * Per-node state such as clock offset, battery, channel-utilization history and the syncing flag
 * changes through the node's slot. handleProtocolEvent is not a suspend function, so slower work
 * (config, firmware, identity, notifications, beacons, fatal errors) is launched on the shared
 * scope, and heard packets and activity records go to two channels through non-suspending sends.
 * Incoming messages pass tallying, a mute check, a sync check and an on-screen check before a
 * notification is launched.
 */

    internal fun handleProtocolEvent(nodeId: String, event: ProtocolEvent) {
        /**
         * Falls back to "?" when the node has no slot or the slot's node has no short name.
         */
        val shortName = slotForNode(nodeId)?.node?.shortName ?: "?"
        // One-line debug summary of the incoming event; null skips logging.
        val summary: String? = when (event) {
            is ProtocolEvent.MyInfoReceived -> "MyInfo: ${event.shortName} (${event.hexId})"
            is ProtocolEvent.ContactUpdated -> "Contact: ${event.contact.displayName}"
            is ProtocolEvent.ChannelDiscovered -> "Channel: ${event.name}"
            is ProtocolEvent.MessageReceived -> "Message: ${event.message.body.take(80)}"
            is ProtocolEvent.ReactionReceived -> "Reaction: ${event.reaction.emoji}"
            is ProtocolEvent.HandshakeComplete -> {
                // The syncing flag is cleared at once, before either launched coroutine runs, so
                // messages handled after this event are no longer held back by the sync gate in
                // the MessageReceived branch.
                if (slotForNode(nodeId) != null) {
                    updateSlot(nodeId) { it.copy(isSyncing = false) }
                }
                // This is one of two launches for a handshake: reconciliation starts here, and
                // onHandshakeComplete is launched in the second pass.
                scope.launch { ReconcileIdentityAfterHandshake(this@NodeManager, nodeId).invoke() }
                "Handshake complete"
            }
            is ProtocolEvent.RadioConfigReceived ->
                "RadioConfig preset=${event.modemPreset} SF${event.spreadFactor} BW${event.bandwidth} CR4/${event.codingRate}"
            is ProtocolEvent.NodeClockReceived ->
                "NodeClock offset=${(event.nodeTimeMs - event.phoneTimeMs) / 1000}s"
            is ProtocolEvent.BatteryReceived -> "Battery:${event.batteryLevel}% ${event.voltage}V"
            is ProtocolEvent.DeviceMetricsReceived -> "DeviceMetrics chUtil=${event.channelUtilization}%"
            is ProtocolEvent.RadioQualityReceived ->
                "RadioQuality noise=${event.noiseFloorDbm ?: "-"}dBm chUtil=${event.channelUtilization ?: "-"}%"
            is ProtocolEvent.ActivityReceived -> "Activity: ${event.record.packetType}"
            is ProtocolEvent.PacketHeard ->
                if (debugLog.enabled.value) "Heard: ${event.category} from ${event.contactId}" else null
            is ProtocolEvent.FirmwareVersionReceived -> "Firmware: ${event.firmwareVersion}"
            is ProtocolEvent.PingAck ->
                "Ping ack reqId=${event.requestId} err=${event.errorCode}" +
                    (if (event.fromSelf) " implicit" else "") + " ${event.roundTripMs}ms"
            is ProtocolEvent.NetworkTestRepeat ->
                "NetworkTest echo reqId=${event.requestId} err=${event.errorCode} relay=${event.relayNodeHex ?: "-"}"
            is ProtocolEvent.MeshCoreRegions ->
                "Regions from=${event.repeaterHex} names=${event.names.joinToString(",").ifEmpty { "-" }}" +
                    (if (event.floodsUnscoped) " +unscoped" else "")
            is ProtocolEvent.MeshBeaconDetected ->
                "MeshBeacon from=${event.senderHexId} region=${event.offerRegion} preset=${event.offerPreset ?: "-"} ch='${event.offerChannelName}'"
            is ProtocolEvent.Error -> "Error: ${event.message}"
        }
        /**
         * Logging runs before any state change and before the early returns below, so events for a
         * node without a slot are still logged.
         */
        if (summary != null) {
            debugLog.log(nodeId, shortName, DebugLogEntry.Direction.IN, summary)
        }

        /**
         * A plain return in these branches leaves handleProtocolEvent entirely; the summary has
         * already been logged by then.
         */
        when (event) {
            is ProtocolEvent.MyInfoReceived -> scope.launch { onMyInfoReceived(nodeId, event) }
            is ProtocolEvent.RadioConfigReceived -> scope.launch { onRadioConfigReceived(nodeId, event) }
            is ProtocolEvent.NodeClockReceived -> {
                if (slotForNode(nodeId) == null) return
                updateSlot(nodeId) {
                    it.copy(
                        clockOffsetMs = event.nodeTimeMs - event.phoneTimeMs,
                        clockReadAtMs = event.phoneTimeMs,
                    )
                }
            }
            is ProtocolEvent.BatteryReceived -> {
                if (slotForNode(nodeId) == null) return
                updateSlot(nodeId) { it.copy(batteryLevel = event.batteryLevel, voltage = event.voltage) }
            }
            is ProtocolEvent.FirmwareVersionReceived -> scope.launch { onFirmwareVersionReceived(nodeId, event) }
            is ProtocolEvent.DeviceMetricsReceived -> {
                // The history is copied from this snapshot of the slot, not from the value that
                // updateSlot passes in.
                val slot = slotForNode(nodeId) ?: return
                // Rolling window of the last 30 channel-utilization samples.
                val history = slot.channelUtilization.toMutableList()
                history.add(event.channelUtilization)
                // Example: a full window of 30 samples becomes 31 after the add, and the oldest
                // sample is dropped to return to 30.
                if (history.size > 30) {
                    history.removeFirst()
                }
                // A null battery level or voltage in the metrics keeps the slot's previous value
                // instead of clearing it.
                updateSlot(nodeId) {
                    it.copy(
                        channelUtilization = history,
                        batteryLevel = event.batteryLevel ?: it.batteryLevel,
                        voltage = event.voltage ?: it.voltage,
                    )
                }
                // A negative utilization is still stored in the history above, but it does not
                // trigger onDeviceMetricsReceived.
                if (event.channelUtilization >= 0f) {
                    scope.launch { onDeviceMetricsReceived(nodeId, event) }
                }
            }
            is ProtocolEvent.RadioQualityReceived -> scope.launch { onRadioQualityReceived(nodeId, event) }
            is ProtocolEvent.Error -> {
                // Only errors that are both fatal and not transport errors are escalated; every
                // other error is just logged.
                if (!event.isTransportError && event.isFatal) {
                    scope.launch { onFatalError(nodeId, event) }
                }
            }
            is ProtocolEvent.PacketHeard -> {
                // trySend does not suspend, and if the channel cannot take the item, that tally is
                // dropped.
                packetTallyChannel.trySend(
                    HeardTally(PacketTally(event.contactId, event.category, event.timestampMs), event.dedupeKey)
                )
            }
            is ProtocolEvent.ActivityReceived -> {
                // The activity's SNR is recorded before the record is queued, so it counts even
                // when trySend fails.
                appendSnr(nodeId, event.record.rxSnr)
                activityRecordChannel.trySend(event.record)
            }
            is ProtocolEvent.MessageReceived -> {
                val message = event.message
                // Outgoing messages are not tallied, do not add SNR and never notify.
                if (message.isOutgoing) return
                // Tallying and SNR run before the mute check, so messages from muted contacts
                // still count.
                tallyDecoded(nodeId, message.fromContactId, PacketCategory.MESSAGE, message.timestampMs, message.id)
                appendSnr(nodeId, message.snr)
                // A muted sender takes its own path and returns before the sync check, so it is
                // handled even while syncing.
                if (mutedContactIds.value.contains(message.fromContactId)) {
                    scope.launch { onMutedMessageReceived(message, nodeId) }
                    return
                }
                // No notifications while the node is still syncing its backlog.
                if (slotForNode(nodeId)?.isSyncing == true) return
                // Channel messages key on channelId and direct messages on dmContactId; if both
                // are null, nothing is shown.
                val channelId = message.channelId ?: message.dmContactId ?: return
                // Skip the notification when the chat is already on screen.
                if (appForegroundTracker.isInForeground && activeChatTracker.activeChatId.value == channelId) {
                    return
                }
                scope.launch { showMessageNotification(message, nodeId) }
            }
            is ProtocolEvent.HandshakeComplete -> scope.launch { onHandshakeComplete(nodeId) }
            is ProtocolEvent.MeshBeaconDetected -> scope.launch { onMeshBeaconDetected(event, nodeId) }
            else -> Unit
        }
    }

    /**
     * Each missing piece (node, non-Meshtastic protocol, protocol handler, cached security
     * section, private key) ends the call silently without reconciling.
     */
    internal suspend fun reconcileMeshtasticIdentity(nodeId: String) {
        val node = nodeRepository.getById(nodeId) ?: return
        if (node.protocol != NodeProtocol.MESHTASTIC) return
        val meshtastic = getProtocol(nodeId)?.meshtastic ?: return
        val securitySection = meshtastic.cachedSecuritySection() ?: return
        // An empty key counts as missing: takeIf turns it into null, and a null public key is
        // still passed on to the candidate.
        val publicKey = DeviceConfigSerializer.readSecurityPublicKey(securitySection)?.takeIf { it.isNotEmpty() }
        // Fall back to the multi-node slot key when the device config carries no private key.
        val privateKey = DeviceConfigSerializer.readSecurityPrivateKey(securitySection)?.takeIf { it.isNotEmpty() }
            ?: multiNodeSlotPrivateKey(node, meshtastic, publicKey)
            ?: return
        // The candidate takes its names from the stored node record, not from the device config.
        val candidate = IdentityCandidate(node.longName, node.shortName, publicKey, privateKey)
        identityReconciler.reconcile(nodeId, candidate)
    }

/*
 * Handles per-node connection chores: it builds a transport for each node's connection type, finds
 * the private key for MULTINODE slots, assembles APRS transmit-station settings and keeps a
 * smoothed SNR reading per slot. All slot state lives in the shared _slots flow. Lookups read its
 * current value, and changes go through updateSlot's atomic update. SNR samples and stale-marking
 * jobs sit in maps guarded by mapsLock. appendSnr first publishes the new median, then schedules a
 * job that flags the reading stale if no newer sample arrives within the window.
 */

    /**
     * Private key for a MULTINODE slot: a stored identity's key when one matches the
     * public key, otherwise the key read from the node's security section, unless the
     * reconciler has declined that public key.
     */
    internal suspend fun multiNodeSlotPrivateKey(
        node: Node,
        proto: MeshtasticProtocol,
        publicKey: ByteArray?,
    ): ByteArray? {
        // Only MULTINODE nodes with a known public key can get a key; every other node gets null.
        if (node.connectionType != ConnectionType.MULTINODE || publicKey == null) return null
        val identity = identityRepository.getByPublicKey(publicKey, NodeProtocol.MESHTASTIC)
        if (identity != null) return identity.privateKey
        // The declined check comes before the device fetch, so a declined key never causes a read
        // of the security section.
        if (identityReconciler.isDeclined(publicKey)) return null
        val section = proto.fetchSecuritySection() ?: return null
        // An empty key array from the device counts as no key.
        return DeviceConfigSerializer.readSecurityPrivateKey(section)?.takeIf { it.isNotEmpty() }
    }

    /**
     * A node with no slot or no networkId counts as active. Otherwise the candidates are the
     * connected slots on the same network. The stored active id wins if it is among them, else the
     * lowest slotIndex does. For example, with slots 0 and 2 connected and no stored id, only slot
     * 0's node is active. If no slot is connected, every caller gets true.
     */
    internal suspend fun isActiveAprsNode(nodeId: String): Boolean {
        val slots = _slots.value
        val slot = slots.find { it.node?.id == nodeId } ?: return true
        val networkId = slot.node?.networkId ?: return true

        val aprsSlots = slots.filter { it.isConnected && it.node?.networkId == networkId }
            .mapNotNull { it.node }
        val activeId = appStateRepository.get(AppStateKeys.activeNode(networkId))
        val activeNode = aprsSlots.find { it.id == activeId } ?: aprsSlots.minByOrNull { it.slotIndex }
        return activeNode == null || activeNode.id == nodeId
    }

    internal fun aprsTxStationFor(nodeId: String): AprsTxStation? {
        // Returns null as soon as any link is missing: the slot, its node, the networkId or a
        // current identity.
        val slot = slotForNode(nodeId) ?: return null
        val node = slot.node ?: return null
        val networkId = node.networkId ?: return null
        val identity = aprsIdentities.current(networkId) ?: return null
        // Fixed coordinates are stored as integers scaled by 1e7, so 515000000 becomes 51.5
        // degrees. The beacon interval is converted from seconds to milliseconds, so 600 becomes
        // 600000.
        return AprsTxStation(
            identity.identity.id,
            identity.address,
            tocall = identity.station.tocall,
            noGate = identity.station.noGate,
            symbol = identity.station.symbol,
            statusText = identity.station.statusText,
            beacon = AprsBeaconPlan(
                source = when (identity.station.beaconMode) {
                    AprsBeaconMode.OFF -> AprsBeaconPlan.Source.OFF
                    AprsBeaconMode.PHONE -> AprsBeaconPlan.Source.PHONE
                    AprsBeaconMode.FIXED -> AprsBeaconPlan.Source.FIXED
                },
                fixedLatitude = identity.station.fixedLatE7?.let { it / 1e7 },
                fixedLongitude = identity.station.fixedLonE7?.let { it / 1e7 },
                ambiguity = identity.station.ambiguity,
                intervalMs = identity.station.beaconIntervalS?.let { it * 1000L },
            ),
        )
    }

    // --- Slot helpers ---

    /**
     * Builds the protocol for [node]'s NodeProtocol over [transport], held as the node's
     * [ConnectedProtocol]. The policy and station readers take the node from [currentNode] on
     * every call, so settings stored after the build still apply.
     */
    internal fun createProtocol(
        node: Node,
        transport: Transport,
        currentNode: Ref.ObjectRef<Node>,
    ): ConnectedProtocol =
        when (node.protocol) {
            NodeProtocol.MESHTASTIC -> ConnectedProtocol(
                meshtastic = MeshtasticProtocol(
                    nodeId = node.id,
                    transport = transport,
                    nodeRepository = nodeRepository,
                    channelRepository = channelRepository,
                    channelAssignmentRepository = channelAssignmentRepository,
                    networkChannelRepository = networkChannelRepository,
                    messageRepository = messageRepository,
                    contactRepository = contactRepository,
                    debugLog = debugLog,
                    shortNameForwardingEnabled = ForwardingFlagReader(this, currentNode)::invoke,
                    onConfigCacheChanged = { bumpConfigCacheRevision(it) },
                    relaySignalRepository = relaySignalRepository,
                ),
            )
            NodeProtocol.MESHCORE -> ConnectedProtocol(
                meshcore = MeshCoreProtocol(
                    nodeId = node.id,
                    transport = transport,
                    nodeRepository = nodeRepository,
                    channelRepository = channelRepository,
                    channelAssignmentRepository = channelAssignmentRepository,
                    networkChannelRepository = networkChannelRepository,
                    messageRepository = messageRepository,
                    contactRepository = contactRepository,
                    activityRepository = activityRepository,
                    signalSampleRepository = signalSampleRepository,
                    relaySignalRepository = relaySignalRepository,
                    hopSampleRepository = hopSampleRepository,
                    pathObservationRepository = pathObservationRepository,
                    meshCoreRegionRepository = meshCoreRegionRepository,
                    debugLog = debugLog,
                    isForeground = { appForegroundTracker.isInForeground },
                    // One watch per node, kept across sessions so a repeat heard after a
                    // reconnect still matches its send.
                    repeatWatch = repeatWatchFor(node.id),
                    retryBoard = dmRetryBoard,
                    dmRetryPolicy = MeshCoreDmRetryPolicyReader(this, currentNode)::invoke,
                    channelRetryPolicy = MeshCoreRetryPolicyReader(this, currentNode)::invoke,
                    dmRegion = MeshCoreDmRegionReader(this)::invoke,
                    liveChannelsEnabled = supportsLiveChannels(node),
                ),
            )
            NodeProtocol.APRS -> ConnectedProtocol(
                aprs = AprsProtocol(
                    nodeId = node.id,
                    transport = transport,
                    debugLog = debugLog,
                    store = RepositoryAprsStore(
                        nodeRepository = nodeRepository,
                        contactRepository = contactRepository,
                        messageRepository = messageRepository,
                        channelRepository = channelRepository,
                        channelAssignmentRepository = channelAssignmentRepository,
                        networkChannelRepository = networkChannelRepository,
                        appStateRepository = appStateRepository,
                        rawPacketRepository = aprsRawPacketRepository,
                        pathObservationRepository = pathObservationRepository,
                        hopSampleRepository = hopSampleRepository,
                        digipeaterRepository = aprsDigipeaterRepository,
                        waypointRepository = waypointRepository,
                        relaySignalRepository = relaySignalRepository,
                    ),
                    station = { aprsTxStationFor(currentNode.element.id) },
                    phoneFix = LastKnownLocationReader(this)::invoke,
                    isActiveRadio = { isActiveAprsNode(currentNode.element.id) },
                    retryBoard = dmRetryBoard,
                ),
            )
        }

    private fun repeatWatchFor(nodeId: String): MeshCoreRepeatWatch {
        mapsLock.lock()
        try {
            return meshcoreRepeatWatches.getOrPut(nodeId) { MeshCoreRepeatWatch() }
        } finally {
            mapsLock.unlock()
        }
    }

    internal fun createTransport(node: Node): Transport =
        when (node.connectionType) {
            // A host of "demo" in any letter case yields DemoTransport with no network use. APRS
            // nodes get RAW framing and all other protocols get Meshtastic framing.
            ConnectionType.TCP -> {
                // The casts assume connectionParams matches connectionType; a mismatch throws
                // ClassCastException.
                val params = node.connectionParams as ConnectionParams.Tcp
                if (params.host.equals("demo", ignoreCase = true)) {
                    DemoTransport()
                } else {
                    TcpTransport(params.host, params.port, framing =
                        if (node.protocol == NodeProtocol.APRS) TcpTransport.Framing.RAW
                        else TcpTransport.Framing.MESHTASTIC)
                }
            }
            // Foreground state is passed as a lambda, so it is read on each use rather than fixed
            // when the transport is created.
            ConnectionType.BLE -> BleTransport(
                params = node.connectionParams as ConnectionParams.Ble,
                protocol = node.protocol,
                isAppInForeground = { appForegroundTracker.isInForeground },
            )
            ConnectionType.SERIAL -> SerialTransport(node.connectionParams as ConnectionParams.Serial)
            // Throws IllegalStateException when no MultiNodeManager was supplied.
            ConnectionType.MULTINODE ->
                multiNodeManager?.createSlotTransport(node)
                    ?: error("Multi-node support is not available")
        }

    internal fun slotForNode(nodeId: String): ConnectionSlot? =
        _slots.value.find { it.node?.id == nodeId }

    /**
     * Appends an SNR sample and updates the displayed median over a 10-second window.
     */
    private fun appendSnr(nodeId: String, snr: Float?) {
        if (snr == null) return
        // Samples are dropped for nodes that currently have no slot, so no state builds up for
        // them.
        if (slotForNode(nodeId) == null) return
        val now = currentTimeMs()
        val windowMs = 10_000L
        val median: Float
        mapsLock.lock()
        try {
            val list = snrSamples.getOrPut(nodeId) { ArrayDeque() }
            list.addLast(now to snr)
            // Samples older than 10 seconds are removed from the front. The sample just added is
            // never removed because its age is zero.
            while (list.isNotEmpty() && now - list.first().first > windowMs) {
                list.removeFirst()
            }
            val sorted = list.map { it.second }.sorted()
            // For example, samples -3, 1, 5, 8 give (1 + 5) / 2 = 3, and samples 2, 4, 9 give 4.
            median = if (sorted.isEmpty()) snr
            else if (sorted.size % 2 == 1) sorted[sorted.size / 2]
            else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2f
        } finally {
            mapsLock.unlock()
        }
        // The slot is updated outside the lock, which is held only while the maps are touched.
        updateSlot(nodeId) { it.copy(lastSnr = median, lastSnrAt = now, snrStale = false) }
        val previousJob: Job?
        mapsLock.lock()
        try {
            // Cancelling the previous job restarts the 10-second timer on each sample, so only a
            // gap with no samples marks the reading stale.
            previousJob = snrStaleJobs.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }
        previousJob?.cancel()
        val staleJob = scope.launch {
            delay(windowMs)
            updateSlot(nodeId) { it.copy(snrStale = true) }
        }
        mapsLock.lock()
        try {
            snrStaleJobs[nodeId] = staleJob
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * MutableStateFlow.update may run the lambda more than once under contention, so transform
     * should have no side effects. A missing node or an unchanged slot keeps the same list and
     * emits nothing new. A change copies the list rather than mutating the one already emitted.
     */
    internal fun updateSlot(nodeId: String, transform: (ConnectionSlot) -> ConnectionSlot) {
        _slots.update { slots ->
            val idx = slots.indexOfFirst { it.node?.id == nodeId }
            if (idx < 0) return@update slots
            val updated = transform(slots[idx])
            if (updated == slots[idx]) return@update slots
            slots.toMutableList().also { it[idx] = updated }
        }
    }


/*
 * Turns a batch of activity records into history rows and contact updates. Each pass keeps only
 * incoming records with a known sender, then maps them by packet type: position and advert fixes
 * go to position history, telemetry becomes device and environment metric samples, and channel
 * utilization values are grouped per contact and network. Only the position rows the repository
 * accepts move a contact's stored location, so that write must come before the update. The four
 * repositories are injected and held for the manager's lifetime.
 */
/**
 * contactRepository is internal so other code in the module can use the same instance; the history
 * repositories are only reached through this class.
 */
    /**
     * Walks the batch once per kind of write, with each pass filtering on its own. An empty batch,
     * or one with no qualifying records, makes no repository calls, because every write is guarded
     * by an emptiness check and the update loop runs over an empty list.
     */
    internal suspend fun fanOutHistory(batch: List<ActivityRecord>) {
        // Position fixes are written to the position history.
        val positionWrites =
            batch
                .mapNotNull { record ->
                    if (record.isOutgoing) return@mapNotNull null
                    // Every row is keyed by the sending contact, so records without one are
                    // dropped in all passes.
                    val from = record.fromContactId ?: return@mapNotNull null
                    when (record.packetType) {
                        ActivityType.POSITION -> {
                            // The safe cast means a payload whose class does not match the packet
                            // type yields no row instead of throwing.
                            val payload = record.payload as? ActivityPayload.Position ?: return@mapNotNull null
                            // Coordinates arrive already in E7 form and pass through unchanged. A
                            // missing latitude or longitude drops the whole fix.
                            PositionRecordRequest(
                                contactId = from,
                                latitudeE7 = payload.latitudeE7 ?: return@mapNotNull null,
                                longitudeE7 = payload.longitudeE7 ?: return@mapNotNull null,
                                atMs = record.timestampMs,
                            )
                        }
                        ActivityType.ADVERT -> {
                            val payload = record.payload as? ActivityPayload.Advert ?: return@mapNotNull null
                            val lat = payload.latitude ?: return@mapNotNull null
                            val lon = payload.longitude ?: return@mapNotNull null
                            // Advert degrees are scaled to E7 by multiplying by 1e7 and truncating
                            // toward zero. For example, 12.5 becomes 125000000 and -33.25 becomes
                            // -332500000. The full ±180 range fits in an Int.
                            PositionRecordRequest(
                                contactId = from,
                                latitudeE7 = (lat * 1e7).toInt(),
                                longitudeE7 = (lon * 1e7).toInt(),
                                atMs = record.timestampMs,
                            )
                        }
                        else -> null
                    }
                }
        // Channel utilization samples, keyed by sending contact and the
        // network of the receiving node. Resolved while walking the batch,
        // before anything is written.
        val utilizationWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                if (payload.channelUtilization == null) return@mapNotNull null
                // The network is resolved from the receiving node id while the batch is walked and
                // may be null. Null networks are handled when the samples are appended.
                val networkId = networkIdForNode(record.nodeId)
                Triple(from, networkId, payload.channelUtilization)
            }
        // recordAll returns the rows it accepted; only those drive the
        // contact-location update below.
        val accepted =
            if (positionWrites.isNotEmpty()) {
                positionHistoryRepository.recordAll(positionWrites)
            } else {
                // With no candidate fixes, recordAll is not called and no contact position
                // changes.
                emptyList()
            }
        // Per contact, apply the accepted fix with the latest acquisition
        // time (atMs); on a tie the first such row wins.
        accepted
            .groupBy { it.contactId }
            .forEach { (contactId, rows) ->
                val newest = rows.maxBy { it.atMs }
                // Stored E7 values are turned back into degrees by multiplying by 1e-7, so
                // 125000000 becomes 12.5. The contact's timestamp is the fix's atMs, not the time
                // of this call.
                contactRepository.updatePosition(
                    contactId = contactId,
                    position = GeoPosition(newest.latitudeE7 * 1e-7, newest.longitudeE7 * 1e-7),
                    timestampMs = newest.atMs,
                )
            }
        // Device metrics history: one row per telemetry record that carries
        // at least one device-metric field.
        val deviceWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                // Any one of these three fields is enough for a row, and absent fields stay null
                // in the sample. A record carrying channel utilization therefore also feeds the
                // utilization appends.
                if (payload.batteryLevel == null &&
                    payload.voltage == null &&
                    payload.channelUtilization == null
                ) {
                    return@mapNotNull null
                }
                // The id is derived from the record id with a fixed suffix, so one record gives at
                // most one device row, and its id differs from the record's environment row.
                DeviceMetricsSample(
                    id = "${record.id}:dev",
                    contactId = from,
                    timestampMs = record.timestampMs,
                    batteryLevel = payload.batteryLevel,
                    voltage = payload.voltage,
                    channelUtilization = payload.channelUtilization,
                    rxSnr = record.rxSnr,
                )
            }
        // Skips the insert call when no telemetry record qualified.
        if (deviceWrites.isNotEmpty()) {
            deviceMetricsHistoryRepository.insertAll(deviceWrites)
        }
        // Environment metrics history: one row per telemetry record carrying
        // any environment field.
        val environmentWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                if (payload.temperature == null &&
                    payload.relativeHumidity == null &&
                    payload.barometricPressure == null &&
                    payload.iaq == null &&
                    payload.windSpeed == null &&
                    payload.windDirection == null &&
                    payload.rain1h == null &&
                    payload.rain24h == null
                ) {
                    return@mapNotNull null
                }
                // The network id here comes from record.channelId, not from the node lookup used
                // for utilization samples.
                EnvironmentMetricsSample(
                    id = "${record.id}:env",
                    contactId = from,
                    timestampMs = record.timestampMs,
                    channelId = record.channelId,
                    temperature = payload.temperature,
                    relativeHumidity = payload.relativeHumidity,
                    barometricPressure = payload.barometricPressure,
                    iaq = payload.iaq,
                    rxSnr = record.rxSnr,
                    windSpeed = payload.windSpeed,
                    windGust = payload.windGust,
                    windDirection = payload.windDirection,
                    rain1h = payload.rain1h,
                    rain24h = payload.rain24h,
                )
            }
        // Skips the insert call when no record carried an environment field.
        if (environmentWrites.isNotEmpty()) {
            environmentMetricsHistoryRepository.insertAll(environmentWrites)
        }
        // Utilization appends run last, after all history inserts, using values collected before
        // any write.
        if (utilizationWrites.isNotEmpty()) {
            // One append per (contact, network), using the last sample of the batch.
            utilizationWrites
                .groupBy { it.first to it.second }
                .forEach { (key, group) ->
                    val (contactId, networkId) = key
                    // Samples are grouped first, so for each contact all samples with an
                    // unresolved network fall into a single group that is skipped here.
                    if (networkId == null) return@forEach
                    // groupBy keeps encounter order, so last() is the latest sample in batch
                    // order. For example, contact A reporting 20.0 then 35.5 on one network gives
                    // a single append of 35.5.
                    contactRepository.appendChannelUtilization(
                        contactId = contactId,
                        networkId = networkId,
                        value = group.last().third,
                    )
                }
        }
    }


    /**
     * As a data class, two choices with equal params and region compare equal and hash alike.
     */
    private data class PendingNetworkChoice(val params: NetworkRadioParams, val region: Int)

    /**
     * Declared in the order PROTOCOL_WRITE, RECONNECTING, DONE, which sets their ordinals and
     * their natural ordering.
     */
    enum class ApplyNetworkPhase { PROTOCOL_WRITE, RECONNECTING, DONE }

    // ─── Session runner, background watchers and protocol event hooks ───────

    /** Runs [node]'s connect and reconnect loop until it ends or its job is cancelled. */
    private suspend fun runNodeConnection(node: Node) {
        coroutineScope { runConnectNodeJob(node, this@NodeManager) }
    }

    /**
     * Follows the inactive-network set: the active nodes of a network switched off are
     * disconnected, and the nodes of a network switched back on connect again unless the user
     * disconnected them.
     */
    private suspend fun watchAutoConnect() {
        var previous: Set<String>? = null
        InactiveNetworks.observe(appStateRepository).distinctUntilChanged().collect { inactive ->
            val before = previous
            previous = inactive
            // The first value is the state at start-up, which initialize already honoured.
            if (before == null) return@collect
            for (slot in _slots.value) {
                val node = slot.node ?: continue
                val networkId = node.networkId ?: continue
                if (networkId in inactive && networkId !in before) {
                    if (slot.state.isActive) disconnect(node.id, explicit = false)
                } else if (networkId in before && networkId !in inactive && !node.userExplicitlyDisconnected) {
                    scope.launch { ConnectNodeJob(this@NodeManager, node)() }
                }
            }
        }
    }

    /**
     * Keeps the slots in step with the node repository: the slot copy of a stored node takes the
     * stored fields (protocols write node info straight to the repository), and the slot of a node
     * that is no longer stored is dropped.
     */
    private suspend fun watchNodeChanges() {
        nodeRepository.observeAll().collect { nodes ->
            val byId = nodes.associateBy { it.id }
            // The list may have been read before addNode saved a node whose slot is here now, so
            // a slot is dropped only once its node is looked up again and is gone.
            val gone = _slots.value.mapNotNull { it.node?.id }
                .filter { it !in byId && nodeRepository.getById(it) == null }
            _slots.update { slots ->
                slots.mapNotNull { slot ->
                    val id = slot.node?.id ?: return@mapNotNull slot
                    val stored = byId[id] ?: return@mapNotNull slot.takeIf { id !in gone }
                    if (stored == slot.node) slot else slot.copy(node = stored)
                }
            }
        }
    }

    /** Checks the connected slots for stale links every 30 s while any slot is connected. */
    private suspend fun watchConnectionStates() {
        coroutineScope {
            with(StaleConnectionWatcher(this@NodeManager)) { invoke() }
        }
    }

    /**
     * When a stored node moves to another network, runs the one-connection-per-network sweep for
     * it, so a node bound outside this class still displaces the other active node there.
     */
    private suspend fun watchBindings() {
        var previous: Map<String, String?>? = null
        nodeRepository.observeAll().collect { nodes ->
            val current = nodes.associate { it.id to it.networkId }
            val before = previous
            previous = current
            if (before == null) return@collect
            for ((nodeId, networkId) in current) {
                if (networkId == null || nodeId !in before || before[nodeId] == networkId) continue
                if (slotForNode(nodeId)?.state?.isActive != true) continue
                EnforceSingleConnectionJob(this, nodeId)()
            }
        }
    }

    /** Once a session is ready, a node that watches channels takes its network's channels. */
    private suspend fun onHandshakeComplete(nodeId: String) {
        val networkId = networkIdForNode(nodeId) ?: return
        adoptNetworkChannels(nodeId, networkId)
    }

    /** Stores the names and id the radio reports for itself and mirrors them into the slot. */
    private suspend fun onMyInfoReceived(nodeId: String, event: ProtocolEvent.MyInfoReceived) {
        nodeRepository.updateNodeInfo(nodeId, event.shortName, event.longName, event.role, event.hexId)
        if (slotForNode(nodeId) == null) return
        updateSlot(nodeId) { s ->
            s.copy(
                node = s.node?.copy(
                    shortName = event.shortName,
                    longName = event.longName,
                    role = event.role,
                    hexId = event.hexId,
                ),
            )
        }
    }

    private suspend fun onRadioConfigReceived(nodeId: String, event: ProtocolEvent.RadioConfigReceived) =
        handleRadioConfigReceived(event, nodeId)

    private suspend fun onFirmwareVersionReceived(nodeId: String, event: ProtocolEvent.FirmwareVersionReceived) =
        handleFirmwareVersionReceived(event, nodeId)

    private suspend fun onDeviceMetricsReceived(nodeId: String, event: ProtocolEvent.DeviceMetricsReceived) =
        recordChannelUtilization(event, nodeId)

    private suspend fun onRadioQualityReceived(nodeId: String, event: ProtocolEvent.RadioQualityReceived) =
        RecordRadioQuality(this, nodeId, event)()

    private suspend fun onFatalError(nodeId: String, event: ProtocolEvent.Error) =
        DisconnectOnProtocolError(this, nodeId, event)()

    /** A muted sender's message is stored as read, so it neither notifies nor counts as unread. */
    private suspend fun onMutedMessageReceived(message: Message, nodeId: String) {
        messageRepository.markRead(message.id)
    }

    private suspend fun showMessageNotification(message: Message, nodeId: String) =
        NotifyIncomingMessage(message, this, nodeId).invoke()

    /** Records the beacon offer, then trims offers older than a week. */
    private suspend fun onMeshBeaconDetected(event: ProtocolEvent.MeshBeaconDetected, nodeId: String) {
        RecordMeshBeaconOffer(this, event, nodeId).invoke()
        PruneBeaconsJob(meshBeaconRepository)()
    }

    // ─── Reads and writes for the settings screens ─────────────────────────

    /** The channels stored for [nodeId]'s radio, by name with their key length in bytes. */
    suspend fun getStoredNodeChannels(nodeId: String): List<StoredNodeChannel> =
        channelAssignmentRepository.getForNode(nodeId).mapNotNull { assignment ->
            val channel = channelRepository.getById(assignment.channelId) ?: return@mapNotNull null
            StoredNodeChannel(name = channel.name, pskSize = channel.psk?.size ?: 0)
        }

    /** Stores a new network; a blank name gets the network's default name. Returns its id. */
    suspend fun insertNetwork(
        protocol: NodeProtocol,
        name: String,
        color: Int?,
        bandwidthHz: Int?,
        spreadFactor: Int?,
        frequencyHz: Long?,
        frequencySlot: Int?,
        region: Int?,
        publicChannelName: String = "",
        publicChannelPsk: ByteArray? = null,
        publicChannelSlotIndex: Int = 0,
        community: String = "",
        baud: Int? = null,
    ): String {
        val network = Network(
            id = generateUuid(),
            protocol = protocol,
            name = name.trim(),
            color = color,
            bandwidth = bandwidthHz,
            spreadFactor = spreadFactor,
            frequency = frequencyHz,
            frequencySlot = frequencySlot,
            region = region,
            publicChannelName = publicChannelName,
            publicChannelPsk = publicChannelPsk,
            publicChannelSlotIndex = publicChannelSlotIndex,
            createdAtMs = currentTimeMs(),
            community = community,
            baud = baud,
        ).let { if (it.name.isEmpty()) it.copy(name = it.defaultName()) else it }
        networkRepository.upsert(network)
        return network.id
    }

    /**
     * Rewrites a stored network's settings. A null public channel name or key keeps the stored
     * one. Does nothing for an unknown network.
     */
    suspend fun updateNetwork(
        networkId: String,
        name: String,
        color: Int?,
        bandwidthHz: Int?,
        spreadFactor: Int?,
        publicChannelName: String?,
        publicChannelPsk: ByteArray?,
        frequencyHz: Long?,
        frequencySlot: Int?,
        region: Int?,
        community: String,
        baud: Int?,
    ) {
        val existing = networkRepository.getById(networkId) ?: return
        networkRepository.upsert(
            existing.copy(
                name = name.trim(),
                color = color,
                bandwidth = bandwidthHz,
                spreadFactor = spreadFactor,
                publicChannelName = publicChannelName ?: existing.publicChannelName,
                publicChannelPsk = publicChannelPsk ?: existing.publicChannelPsk,
                frequency = frequencyHz,
                frequencySlot = frequencySlot,
                region = region,
                community = community,
                baud = baud,
            ),
        )
    }


    companion object {
        private const val BINDING_TIMEOUT_MS = 60_000L
        private const val PARK_AFTER_ATTEMPTS = 12
        private const val SNR_WINDOW_MS = 10_000L
        /**
         * Caps the dedupe set in the tally writer loop.
         */
        private const val TALLY_DEDUPE_KEYS = 4096
        private const val UNSTABLE_AFTER_FLAPS = 4
    }
}
