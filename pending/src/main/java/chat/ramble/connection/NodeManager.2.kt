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

import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.PacketTally
import chat.ramble.domain.repository.ActivityRepository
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
import chat.ramble.protocol.meshcore.MeshCoreRepeatWatch
import chat.ramble.util.Lock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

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
    private val displacedByNode: MutableMap<String, Set<String>> = mutableMapOf()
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
                radioQualityRepository.recordTally(heard.tally)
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
    private val channelWatchNodeIds: Flow<Set<String>> =
        multiNodeManager?.let { manager ->
            combine(nodeRepository.observeAll(), manager.devices) { nodes, devices ->
                // Ids of stored nodes that belong to a device the multi-node manager tracks.
                val deviceIds = devices.map { it.nodeId }.toSet()
                // For example, stored nodes a, b and c with device node ids b and d give {b}.
                nodes.map { it.id }.filter { it in deviceIds }.toSet()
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
