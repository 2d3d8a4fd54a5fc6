/*
 * Holds the state behind one chat screen: a channel chat for channelId, or a direct chat when
 * dmContactId is set. The injected repositories, node manager, preferences and notification
 * helpers feed StateFlows that are built in viewModelScope. Many pieces of state come in pairs: a
 * mutable flow or list that this class writes, and a read-only flow of the same kind that callers
 * observe. One-shot prompts and error texts travel on SharedFlows rather than StateFlows. Timing
 * and size limits sit in the private companion object, so every instance uses the same values.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.viewModelScope
import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.ChatActivityItem
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.UnreadPeekItem
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.NotificationManager
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.protocol.aprs.AprsPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * One instance serves a single conversation, because channelId and dmContactId are fixed
 * constructor values that every flow below is built from; to open another chat, create a new
 * instance.
 */
class ChatViewModel(
    private val channelId: String,
    /** The contact id of the direct chat to open, or null for a channel chat. */
    private val dmContactId: String? = null,
    private val nodeManager: NodeManager,
    private val messageRepository: MessageRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val meshCoreRegionRepository: MeshCoreRegionRepository,
    private val nodeRepository: NodeRepository,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    private val unitPreferences: UnitPreferences,
    private val activeChatTracker: ActiveChatTracker,
    private val notificationManager: NotificationManager,
    private val debugLog: DebugLogManager,
    private val unreadPeekViewModel: UnreadPeekViewModel,
    private val pendingChatNavigation: PendingChatNavigation,
    private val traceroutePeekStore: TraceroutePeekStore,
    private val aprsIdentities: AprsIdentities,
    private val appStateRepository: AppStateRepository,
    private val affordanceHints: AffordanceHints,
    private val contactPinRepository: ContactPinRepository,
    private val positionHistoryRepository: PositionHistoryRepository,
) : BaseViewModel() {

    /**
     * Private and shared by every instance, so these limits cannot differ between chats or be read
     * from outside the class.
     */
    private companion object {
        const val ACTIVITY_GROUP_MAX_NEWER_ITEMS = 5
        /**
         * 7_200_000 ms is two hours.
         */
        const val ACTIVITY_GROUP_TTL_MS = 7_200_000L
        /**
         * 60_000 ms is one minute.
         */
        const val ACTIVITY_TICK_MS = 60_000L
        /**
         * 10_800_000 ms is three hours.
         */
        const val DISPLAY_WINDOW_MS = 10_800_000L
        const val INITIAL_DISPLAY_MAX_ITEMS = 80
        /**
         * 900_000 ms is fifteen minutes.
         */
        const val LINK_CONTEXT_MS = 900_000L
        const val MAX_BUCKETS = 200
        const val MAX_PROCESSED_IDS = 1000
        const val MAX_REGION_QUERIES = 6
        const val MAX_TRACEROUTE_ITEMS = 100
        const val NODE_DEFAULT_LABEL = "Node default"
        const val PREFIX_MENTION_CORPUS_LIMIT = 1000
        /**
         * 10_000 ms is ten seconds.
         */
        const val PROBE_WINDOW_MS = 10_000L
        /**
         * 12_000 ms is twelve seconds.
         */
        const val REGIONS_TIMEOUT_MS = 12_000L
        const val SHORT_NAME_HINT_CLAIM = "msg:"
        const val SHORT_NAME_HINT_DONE = "done"
        const val UNSCOPED_LABEL = "Unscoped"

        /**
         * This scope lives in the companion object and has its own SupervisorJob on
         * Dispatchers.Default, so it is not cancelled when one instance's viewModelScope is
         * cleared. Work launched here can therefore finish after the screen closes. With
         * SupervisorJob, one failing child does not cancel the other children.
         */
        val readMarkScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        /**
         * A fixed list of three values that every instance shares.
         */
        val MESHTASTIC_HOP_CHOICES: List<Int> = listOf(0, 1, 7)
    }

    private var cachedMsgTimestampsForRef: List<Message>?
    internal var lastSeenCount: Int
    private var regionDiscoveryJob: Job?

    private val conversationKey: MutableStateFlow<String?>
    val messages: StateFlow<List<Message>>

    val unreadPeeks: StateFlow<List<UnreadPeekItem>>

    val channel: StateFlow<ChannelSlot?>

    private val channelMissingOnConnectedNode: StateFlow<Boolean>

    /** The [Contact] for one-to-one chats, null for channel chats. */
    private val dmContact: StateFlow<Contact?>

    val dmRouteCandidates: StateFlow<List<ContactRouteCandidate>>

    private val dmViaRoute: StateFlow<ContactRouteCandidate?>

    internal val nodeSlotInfo: StateFlow<NodeSlotInfo?>

    private val nodeShortName: StateFlow<String>

    private val nodeLongName: StateFlow<String>

    private val nodeHexId: StateFlow<String?>

    private val myContactId: StateFlow<String?>

    private val selfPosition: StateFlow<SelfPosition?>

    private val latestInboundTextMessageId: StateFlow<String?>

    private val latestOutgoingTextMessageId: StateFlow<String?>

    private val nodeNetworkName: StateFlow<String?>

    private val nodeProtocol: StateFlow<NodeProtocol?>

    private val channelTokenLookup: StateFlow<Map<String, String>>

    val advertSharesPosition: StateFlow<Boolean>

    private val stickyHopLimit: StateFlow<Int?>

    private val nodeHopLimit: StateFlow<Int?>

    val hopLimitOptions: StateFlow<List<Int>>

    private val effectiveHopLimit: StateFlow<Int>

    private val stickyRegion: StateFlow<String?>

    private val carryingMeshcoreNodeId: StateFlow<String?>

    private val meshcoreSupportsUnscoped: StateFlow<Boolean?>

    private val meshcoreNodeDefaultRegion: StateFlow<String?>

    private val meshcoreNodeDefaultKnown: StateFlow<Boolean>

    private val meshcoreEffectiveRegion: StateFlow<String?>

    private val meshcoreRegions: StateFlow<List<String>>

    private val stickyAprsPath: StateFlow<AprsPath>

    private val aprsChannelNoGate: StateFlow<Boolean>

    /**
     * A plain list, not a flow, so the choices stay fixed for the life of the instance.
     */
    private val aprsPathOptions: List<AprsPath>

    private val isReadOnlyChannel: StateFlow<Boolean>

    private val sendToTag: StateFlow<String>

    private val reactionsUnsupportedNote: StateFlow<String>

    private val aprsNeedsIdentity: StateFlow<Boolean>

    private val needsAprsPublicNotice: StateFlow<Boolean>

    private val shortNameHintMessageId: StateFlow<String?>

    val sendSettingsLabel: StateFlow<String>

    /**
     * Internal rather than private, so other code in the same module can write this state directly
     * as well as read it.
     */
    internal val _regionDiscoveryState: MutableStateFlow<RegionDiscoveryState>
    private val regionDiscoveryState: StateFlow<RegionDiscoveryState>
    private val canDiscoverRegions: StateFlow<Boolean>
    private val notificationLevel: StateFlow<ChannelNotificationLevel>
    private val channelMode: StateFlow<ChannelMode>
    private val isTelemetryChannel: StateFlow<Boolean>
    /**
     * Built lazily, so the three upstream flows are combined only on first access. A new list is
     * computed whenever messages, contacts or nodes emit. The current time is read at each
     * recomputation, not once, so the same data can give a different result later. Until the first
     * combine finishes, readers see an empty list. WhileSubscribed(5_000) keeps the upstream alive
     * for five seconds after the last collector leaves, so a short resubscribe, such as a
     * configuration change, does not restart the combine.
     */
    private val channelPositions: StateFlow<List<chat.ramble.domain.model.GeoPosition>> by lazy {
        combine(
            messageRepository.getPositionMessagesForChannel(channelId),
            contactRepository.getAllContacts(),
            nodeManager.nodesFlow,
        ) { msgs, pinned, nodes ->
            renderablePositions(msgs, pinned, nodes, System.currentTimeMillis())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    }

    private val channelKeyText: StateFlow<String?>

    private val channelShare: StateFlow<ChannelShare?>

    private val temperatureUnit: StateFlow<TemperatureUnit>
    private val environmentRadiusKm: StateFlow<Int>

    /** Radius selector detents. */
    private val environmentRadiusOptionsKm: List<Int>

    private val environmentPanel: StateFlow<ChannelEnvironmentPanel?>

    private val floodPositionAvailable: StateFlow<Boolean>

    private val floodPositionPrecision: StateFlow<String>

    private val txEnabled: StateFlow<Boolean>

    private val isConnected: StateFlow<Boolean>

    private val networkColorArgb: StateFlow<Int?>

    private val maxMessageLength: StateFlow<Int?>

    internal val activityRecords: StateFlow<List<ActivityRecord>>

    private val currentNodeAndNetworkId: StateFlow<Pair<String, String>?>

    private val currentNetworkId: StateFlow<String?>

    private val currentNetworkContactIds: StateFlow<Set<String>>

    private val contacts: StateFlow<List<Contact>>

    /**
     * Lazy like channelPositions: the repository flow is subscribed only on first access, starts
     * as an empty list, and stays shared for five seconds after the last collector stops.
     */
    private val pinnedStacks: StateFlow<List<Contact>> by lazy {
        contactPinRepository.observePinnedContacts()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    }

    private val selfContact: StateFlow<Contact?>

    private val mentionPool: StateFlow<Pair<List<Contact>, List<Contact>>>

    private val mentionCandidates: StateFlow<List<Contact>>

    val mentionRecents: StateFlow<List<Contact>>

    private val neighborGraph: StateFlow<NeighborGraph>

    private val selfHex: StateFlow<String?>

    private val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>>

    private val relayByteFingerprints: StateFlow<Map<String, RelayByteFingerprint>>

    private val channelHeard: StateFlow<ChannelHeard>

    internal val phonePosition: MutableStateFlow<GeoPosition?>

    internal val _contactByIdSnapshot: MutableStateFlow<Map<String, Contact>>

    internal val mutableBuckets: MutableList<InternalBucket>

    /**
     * A LinkedHashSet keeps insertion order, so iterating it yields the oldest recorded id first,
     * and adding an id that is already present changes neither the size nor the order.
     */
    private val processedRecordIds: LinkedHashSet<String>

    /**
     * A primitive LongArray, so the timestamps are stored without boxing each value.
     */
    private var cachedMsgTimestamps: LongArray

    private val _activityItems: MutableStateFlow<List<ChatActivityItem>>
    private val activityItems: StateFlow<List<ChatActivityItem>>

    internal val mutableTracerouteItems: MutableList<ChatItem.Traceroute>
    internal val _tracerouteItems: MutableStateFlow<List<ChatItem.Traceroute>>
    internal val pendingOutboundByContact: MutableMap<String, String>

    internal val mutablePingItems: MutableList<ChatItem.Ping>
    internal val _pingItems: MutableStateFlow<List<ChatItem.Ping>>
    internal val pendingPingsByContact: MutableMap<String, String>

    private val mutableOutboundActivityItems: MutableList<ChatItem.OutboundActivity>
    private val _outboundActivityItems: MutableStateFlow<List<ChatItem.OutboundActivity>>

    private val mutableInboundDirectedItems: MutableList<ChatItem.InboundDirectedActivity>
    private val _inboundDirectedItems: MutableStateFlow<List<ChatItem.InboundDirectedActivity>>

    private val _displayCutoffMs: MutableStateFlow<Long>
    private val _nowTick: MutableStateFlow<Long>

    /**
     * A plain Flow with no current value, unlike the StateFlows around it; it produces items only
     * while something collects it.
     */
    private val deliveryNoticeItems: Flow<List<ChatItem.DeliveryNotice>>
    /**
     * Also a plain Flow, so a reader has no cached map to inspect and must collect to get one.
     */
    private val mutedLabels: Flow<Map<String, String>>

    private val _mergedChatItems: StateFlow<List<ChatItem>>
    internal val _allChatItems: StateFlow<List<ChatItem>>
    private val chatItems: StateFlow<List<ChatItem>>
    private val hasOlderMessages: StateFlow<Boolean>

    /** Selected message to highlight and scroll to in the list. Null clears. */
    private val _scrollRequest: MutableStateFlow<String?>
    val scrollRequest: StateFlow<String?>

    /** The message queued for quote-reply, or null. */
    private val _replyTarget: MutableStateFlow<Message?>
    val replyTarget: StateFlow<Message?>

    internal val _hasNewMessages: MutableStateFlow<Boolean>
    val hasNewMessages: StateFlow<Boolean>

    /**
     * A map keyed by String, so a key holds at most one DmRetryStatus at a time.
     */
    private val dmRetries: StateFlow<Map<String, DmRetryStatus>>

    private val _pendingContactAction: MutableStateFlow<PendingContactAction?>
    private val pendingContactAction: StateFlow<PendingContactAction?>

    /**
     * A SharedFlow rather than a StateFlow, so two equal prompts in a row are both delivered
     * instead of being merged into one, as a StateFlow would do with equal values.
     */
    private val _routePromptRequired: MutableSharedFlow<ContactRoutePrompt>
    private val routePromptRequired: SharedFlow<ContactRoutePrompt>

    private val _connectPromptRequired: MutableSharedFlow<ConnectPrompt>
    private val connectPromptRequired: SharedFlow<ConnectPrompt>

    internal val _addChannelPromptRequired: MutableSharedFlow<AddChannelPrompt>
    private val addChannelPromptRequired: SharedFlow<AddChannelPrompt>

    /**
     * Error texts go out as SharedFlow events, so the same message emitted twice reaches
     * collectors twice.
     */
    internal val _addChannelErrors: MutableSharedFlow<String>
    private val addChannelErrors: SharedFlow<String>

    private val placement: ChannelPlacement

    private val cacheWhileDisconnected: StateFlow<CacheWhileDisconnected>

    /**
     * Same event style as the add-channel errors: each emission is its own event, even when the
     * text repeats.
     */
    private val _cacheChannelErrors: MutableSharedFlow<String>
    private val cacheChannelErrors: SharedFlow<String>

    private val _removeChannelErrors: MutableSharedFlow<String>
    private val removeChannelErrors: SharedFlow<String>

    /**
     * Holds a Set, so each message id appears at most once however often it is added.
     */
    private val _boostedMessageIds: MutableStateFlow<Set<String>>
    private val boostedMessageIds: StateFlow<Set<String>>

    @Volatile
    internal var duplicateRuns: Map<String, List<String>>

    /**
     * One more SharedFlow of error texts, kept apart from the channel errors so each kind can be
     * collected on its own.
     */
    private val _aprsActionErrors: MutableSharedFlow<String>
    private val aprsActionErrors: SharedFlow<String>
}
