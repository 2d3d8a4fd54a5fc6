/*
 * Holds the state behind one chat screen: a channel chat for channelId, or a direct chat when
 * dmContactId is set. The injected repositories, node manager, preferences and notification
 * helpers feed StateFlows that are built in viewModelScope. Many pieces of state come in pairs: a
 * mutable flow or list that this class writes, and a read-only flow of the same kind that callers
 * observe. One-shot prompts and error texts travel on SharedFlows rather than StateFlows.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.ConnectedProtocol
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.message.DeliveryEventKind
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.message.deliveryEventText
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.ChatActivityItem
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.PinnedStack
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.ReturnPath
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.model.UnreadPeekItem
import chat.ramble.domain.model.UnreadPeekKind
import chat.ramble.domain.model.buildUnreadPeek
import chat.ramble.domain.model.contactIdLabel
import chat.ramble.domain.model.displayRouteHops
import chat.ramble.domain.model.pickerLabel
import chat.ramble.domain.model.groupMessages
import chat.ramble.domain.model.isDiscoveredPathRecord
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.isPathResetRecord
import chat.ramble.domain.model.isPreSendTracePlaceholder
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.domain.model.secondTicks
import chat.ramble.domain.model.tracerouteStatusOf
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.MessageTraceMap
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.buildMeshCorePathCorpus
import chat.ramble.domain.relay.buildMessageTraceMap
import chat.ramble.domain.relay.defaultTracePlanFor
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.relay.parseMessageTrace
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppStateKeys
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
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.ContactKeyChange
import chat.ramble.util.EmojiShortcodes
import chat.ramble.util.HexCodec
import chat.ramble.util.MessageDuplicates
import chat.ramble.util.PublicKeyDisplay
import chat.ramble.util.QrCode
import chat.ramble.util.currentTimeMs
import chat.ramble.util.relativeTime
import chat.ramble.viewmodel.relayPresenceByContactId as relayPresenceWithGraph
import chat.ramble.viewmodel.resolvePrefixMention as resolvePrefixMentionTarget
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/*
 * Start policy for shared flows that keeps upstream alive 180,000 ms (three minutes) after the
 * last subscriber leaves.
 */
internal val CHAT_FLOW_SHARING = SharingStarted.WhileSubscribed(stopTimeoutMillis = 180_000L)

/**
 * ViewModel for a single conversation, either a channel or a direct message thread.
 *
 * One instance serves a single conversation, because channelId and dmContactId are fixed
 * constructor values that every flow below is built from; to open another chat, create a new
 * instance.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    private val channelId: String?,
    private val dmContactId: String?,
    internal val nodeManager: NodeManager,
    internal val messageRepository: MessageRepository,
    internal val channelRepository: ChannelRepository,
    internal val channelAssignmentRepository: ChannelAssignmentRepository,
    internal val networkChannelRepository: NetworkChannelRepository,
    internal val meshCoreRegionRepository: MeshCoreRegionRepository,
    internal val nodeRepository: NodeRepository,
    internal val contactRepository: ContactRepository,
    internal val activityRepository: ActivityRepository,
    internal val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    internal val unitPreferences: UnitPreferences,
    private val activeChatTracker: ActiveChatTracker,
    private val notificationManager: NotificationManager,
    internal val debugLog: DebugLogManager,
    private val unreadPeekViewModel: UnreadPeekViewModel,
    private val pendingChatNavigation: PendingChatNavigation,
    private val traceroutePeekStore: TraceroutePeekStore,
    private val aprsIdentities: AprsIdentities,
    internal val appStateRepository: AppStateRepository,
    private val affordanceHints: AffordanceHints,
    private val contactPinRepository: ContactPinRepository,
    internal val positionHistoryRepository: PositionHistoryRepository,
) : BaseViewModel() {

    /**
     * Private and shared by every instance, so these limits cannot differ between chats or be read
     * from outside the class.
     */
    companion object {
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

        /**
         * Text item for [message]; when it has duplicates, their reactions are
         * merged into it and their ids are carried along.
         */
        internal fun mergedTextItem(
            duplicateIdsByMessageId: Map<String, List<String>>,
            messagesById: Map<String, Message>,
            message: Message,
        ): ChatItem.TextMessage {
            // A message without duplicates is wrapped unchanged. Duplicate ids missing from
            // messagesById are skipped when merging reactions, but they are still carried in
            // duplicateIds.
            val duplicateIds = duplicateIdsByMessageId[message.id]
                ?: return ChatItem.TextMessage(message)
            val duplicates = duplicateIds.mapNotNull { messagesById[it] }
            val reactions = MessageDuplicates.mergedReactions(message, duplicates)
            return ChatItem.TextMessage(message.copy(reactions = reactions), duplicateIds = duplicateIds)
        }
    }

    /**
     * Selected conversation key. Mutable so a legacy key can be resolved to
     * its canonical key at init; [messages] follows changes here.
     */
    private val conversationKey = MutableStateFlow<String?>(
        channelId?.takeIf { ConversationKeys.isConversationKey(it) },
    )

    /**
     * Runs before the flows declared after it, so the tracker and notifications see the raw ids at
     * once, before any key resolution.
     */
    init {
        // Marks this conversation as active using the raw constructor ids; a legacy key is
        // replaced at the end of the coroutine below.
        activeChatTracker.setActiveChat(channelId, dmContactId)
        // Clear any outstanding notifications for this conversation now that
        // the user is viewing it.
        (channelId ?: dmContactId)?.let { notificationManager.cancelNotificationsForChannel(it) }
        // Legacy key: resolve to the canonical conversation key through the
        // assignment's node network. The messages flow below re-subscribes
        // on the change of [conversationKey].
        if (channelId != null && ConversationKeys.isLegacyKey(channelId)) {
            // Resolution is asynchronous, so conversationKey stays null until the lookups finish,
            // and a DM or a canonical key never takes this path.
            viewModelScope.launch {
                // Any missing link (no assignment row, no node, no network id) ends the coroutine
                // and leaves the key null.
                val legacyAssignment = channelAssignmentRepository.getById(channelId)
                    ?: return@launch
                // The assignment's node is needed only for its network id, which scopes the
                // canonical key.
                val networkId = nodeRepository.getById(legacyAssignment.nodeId)?.networkId
                    ?: return@launch
                // findOrCreate returns the canonical key for this network and channel, creating
                // the row when it does not exist yet.
                val canonical = networkChannelRepository.findOrCreate(networkId, legacyAssignment.channelId)
                // Setting the key re-subscribes every flow built on conversationKey through
                // flatMapLatest, including messages and channel.
                conversationKey.value = canonical
                // Re-registers the active chat under the canonical key so the tracker matches what
                // notifications will use.
                activeChatTracker.setActiveChat(canonical, dmContactId)
                // Notifications filed under the canonical key were not cleared by the raw-id
                // cancel above, so they are cancelled again here.
                notificationManager.cancelNotificationsForChannel(canonical)
            }
        }
    }

    /**
     * Only one branch is chosen, at construction: channel, DM, or a constant empty list when
     * neither id is given.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<Message>> = when {
        // flatMapLatest drops the previous repository subscription whenever the key changes, so a
        // legacy key switching to its canonical form does not leave two message streams running;
        // while the key is still null the repository is queried with null.
        channelId != null -> conversationKey
            .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else messageRepository.observeForChannel(id) }
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        // DM threads do not depend on conversationKey; they read by contact id for the whole
        // lifetime of the view model.
        dmContactId != null ->
            messageRepository.observeForDm(dmContactId!!).stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        else -> flowOf(emptyList<Message>()).stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
    }

    /**
     * Unread-elsewhere peeks, scoped to the current conversation key, falling
     * back to the raw [channelId] / [dmContactId].
     */
    val unreadPeeks: StateFlow<List<UnreadPeekItem>> = unreadPeekViewModel.candidates
        .combine(conversationKey) { list, currentKey ->
            val conversation = currentKey ?: channelId ?: dmContactId
            // The current key wins over the raw ids, so after legacy resolution the peek is scoped
            // to the canonical conversation.
            buildUnreadPeek(list, conversation)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * The [ChannelSlot] for the current conversation key; always null for a DM.
     */
    val channel: StateFlow<ChannelSlot?> = if (channelId != null) {
        // Follows the key like messages does, so the slot switches once a legacy key resolves.
        conversationKey
            .flatMapLatest { id ->
                if (id == null) flowOf(null)
                else combine(
                    networkChannelRepository.observeById(id),
                    channelAssignmentRepository.observeAll(),
                    channelRepository.observeAll(),
                    nodeManager.slots,
                ) { conversation, assignments, channels, slots ->
                    conversation?.let { channelSlotFor(it, assignments, channels, slots, null) }
                }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    } else {
        // A DM never has a slot; this constant null makes every channel-derived flow below read
        // its empty default.
        MutableStateFlow(null)
    }

    /**
     * Only channels can be missing on a node; a DM thread always reads false.
     */
    val channelMissingOnConnectedNode: StateFlow<Boolean> = if (channelId != null) {
        // Recomputed whenever the slot or any connection slot changes; distinctUntilChanged keeps
        // repeated identical answers from reaching the UI.
        channel
            .combine(nodeManager.slots) { slot, slots ->
                chat.ramble.viewmodel.channelMissingOnConnectedNode(slot, slots)
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)
    } else {
        // Constant false for DM threads.
        MutableStateFlow(false)
    }

    // ── DM-specific state ─────────────────────────────────────────────────────

    val dmContact: StateFlow<Contact?> = if (dmContactId != null) {
        // The orphan-thread flow's value is ignored; it only makes the contact re-emit when that
        // thread changes, and distinctUntilChanged drops the emission if the contact is equal.
        combine(
            contactRepository.observeById(dmContactId!!),
            messageRepository.observeOrphanDmThread(dmContactId!!),
        ) { contact, _ -> contact }
            .distinctUntilChanged()
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    } else {
        // Channels have no DM contact, so every dmContact consumer sees null.
        MutableStateFlow(null)
    }

    /** Route candidates for this DM, rebuilt when the contact's presences or
     * the connection slots change. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val dmRouteCandidates: StateFlow<List<ContactRouteCandidate>> = if (dmContactId != null) {
        // Candidates are rebuilt from the contact's presences against the live slots, so they
        // follow connect and disconnect events.
        contactRepository.observePresences(dmContactId!!)
            .combine(nodeManager.slots) { presences, slots -> chat.ramble.viewmodel.dmRouteCandidates(presences, slots) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
    } else {
        // Channels get a constant empty candidate list.
        MutableStateFlow(emptyList())
    }

    /** The route shown in the DM header. Null for a channel, or when the DM
     * has no candidates. */
    val dmViaRoute: StateFlow<ContactRouteCandidate?> = combine(dmContact, dmRouteCandidates) { _, cands ->
        cands.firstOrNull()
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * The node is picked in this order: the channel assignment's node even if it is disconnected,
     * then the DM contact's last DM node only while connected, then the first connected slot. For
     * example, with last DM node A disconnected and connected slots B (MeshCore) and C
     * (Meshtastic) for a Meshtastic contact, C is chosen.
     */
    val nodeSlotInfo: StateFlow<NodeSlotInfo> = combine(channel, dmContact, nodeManager.slots) { slot, dmContact, slots ->
        // For channels: the node of the slot's assignment.
        // For DMs:
        //  1. preferred = the contact's last DM node if it's currently connected,
        //  2. fallback = the first connected node of the contact's protocol.
        val nodeId = slot?.assignment?.nodeId
            ?: dmContact?.lastDmNodeId?.let { preferred ->
                slots.firstOrNull { it.node?.id == preferred && it.isConnected }?.node?.id
            }
            ?: slots.firstOrNull {
                // The protocol filter applies only to a DM; for a channel without an assignment
                // this falls through to any connected slot.
                it.isConnected && (dmContact == null || it.node?.protocol == dmContact.protocol)
            }?.node?.id
        // The slot is looked up again by id; a chosen node that has no slot leaves matchingSlot
        // null, so names are empty and isConnected is false.
        val matchingSlot = nodeId?.let { id -> slots.firstOrNull { it.node?.id == id } }
        // All display fields come from this node; when it is null each string field reads empty.
        val backingNode = matchingSlot?.node
        // A slot that is still syncing counts as not connected here even though its connection is
        // up.
        NodeSlotInfo(
            nodeId = backingNode?.id,
            hexId = backingNode?.hexId ?: "",
            shortName = backingNode?.shortName ?: "",
            longName = backingNode?.longName ?: "",
            networkName = backingNode?.network?.name ?: "",
            txEnabled = backingNode?.txEnabled,
            isConnected = matchingSlot != null && matchingSlot.isConnected && !matchingSlot.isSyncing,
            // Per-transport message body cap; APRS slots from index 3 on
            // allow longer bodies.
            maxMessageLength = when (backingNode?.protocol) {
                // Meshtastic and the no-node case share the same cap, which also matches the
                // maxMessageLength initial value.
                NodeProtocol.MESHTASTIC, null -> 228
                // MeshCore bodies are capped at 160 characters.
                NodeProtocol.MESHCORE -> 160
                // APRS splits by the channel slot index, not by the network.
                NodeProtocol.APRS -> {
                    // A DM has no slot, so its index reads 0 and the short APRS cap applies; for
                    // example slot index 3 gives 180, while slot index 2 or a DM gives 67.
                    val isNnChannel = (slot?.assignment?.slotIndex ?: 0) >= 3
                    // The 180 cap is used only at index 3 and above.
                    if (isNnChannel) 180 else 67
                }
            },
            protocol = backingNode?.protocol,
            // The hop limit configured on a Meshtastic node; null for other
            // protocols or when no protocol handler is alive.
            meshtasticHopLimit = if (backingNode != null && backingNode.protocol == NodeProtocol.MESHTASTIC) {
                // getProtocol returns null when no handler is alive for the node, and then the hop
                // limit is null.
                nodeManager.getProtocol(backingNode.id)?.meshtastic?.configuredHopLimit()
            } else {
                // Non-Meshtastic nodes have no hop limit.
                null
            },
            networkId = backingNode?.networkId,
            networkColorArgb = backingNode?.let { NetworkColors.resolve(it) },
        )
    }.stateIn(viewModelScope, CHAT_FLOW_SHARING, NodeSlotInfo())

    /**
     * Each projection narrows nodeSlotInfo to one field, so a change elsewhere in NodeSlotInfo
     * does not re-emit it.
     */
    val nodeShortName: StateFlow<String> = ShortNameFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /**
     * Same projection pattern as nodeShortName, for the long name.
     */
    val nodeLongName: StateFlow<String> = nodeSlotInfo.mapLongName()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /**
     * Empty string when no backing node is known.
     */
    val nodeHexId: StateFlow<String> = NodeSlotHexIdFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /** The own contact id: looked up by the backing node's hex, else a
     * provisional Meshtastic id for that hex. */
    val myContactId: StateFlow<String?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        chat.ramble.viewmodel.myContactId(slot, contact, slots)
    }
        .distinctUntilChanged()
        .mapLatest { self ->
            val (hex, protocol) = self ?: return@mapLatest null
            // mapLatest cancels a lookup still running when a newer hex arrives; an unknown hex
            // yields the provisional id built from the hex.
            contactRepository.findIdByHex(hex, protocol) ?: Contact.provisionalMeshtasticId(hex)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The phone's current position fix, null until one is known. */
    internal val phonePosition = MutableStateFlow<GeoPosition?>(null)

    /**
     * Picks the assignment's node, else the contact's last DM node, else the first connected node,
     * then follows that node's self position; flatMapLatest switches the repository subscription
     * when the node changes.
     */
    val selfPosition: StateFlow<SelfPosition?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        findSelfPosition(slot, contact, slots)
    }
        .distinctUntilChanged()
        .flatMapLatest { ref ->
            if (ref == null) flowOf<SelfPosition?>(null) else flow {
                val fallback = SelfPosition.fromFixed(ref.fixedLatE7, ref.fixedLonE7)
                // The own contact's live position wins over the node's fixed one.
                val id = contactRepository.findIdByHex(ref.hexId, ref.protocol)
                if (id == null) emit(fallback)
                else emitAll(contactRepository.observeById(id).map { c -> c?.position?.let { SelfPosition(it, c.positionUpdatedMs) } ?: fallback })
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Id of the latest inbound text message, null when there is none. */
    val latestInboundTextMessageId: StateFlow<String?> = messages
        .latestIncomingMessageId()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Id of the latest outgoing text message. Always null on a DM thread. */
    val latestOutgoingTextMessageId: StateFlow<String?> = if (channelId != null) {
        // The last outgoing message in the list, taken only for channels.
        messages
            .map { list -> list.lastOrNull { it.isOutgoing }?.id }
            .distinctUntilChanged()
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    } else {
        // DM threads read a constant null.
        MutableStateFlow(null)
    }

    /** Backing node's network name. */
    val nodeNetworkName: StateFlow<String> = NetworkNameFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /** Backing node's protocol. */
    val nodeProtocol: StateFlow<NodeProtocol?> = nodeSlotInfo.map { it.protocol }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Maps a channel token ("#name") to the network channel it belongs to, so a token can be
     * turned into a conversation. The whole map is rebuilt whenever the node, key or either
     * channel table emits.
     */
    private val channelTokenLookup: StateFlow<Map<String, String>> = combine(
        nodeSlotInfo.map { it.networkId to it.protocol }.distinctUntilChanged(),
        conversationKey,
        channelRepository.observeAll(),
        networkChannelRepository.observeAll(),
    ) { selected, ck, plainRows, netRows ->
        ChatViewModelChannelTokenLookup()(selected, ck, plainRows, netRows)
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * Whether the backing node's adverts share its position.
     */
    val advertSharesPosition: StateFlow<Boolean> = nodeSlotInfo.map { it.nodeId }
        .distinctUntilChanged()
        .transformLatest { nodeId -> emitSharesPositionInAdvert(this, nodeId, this@ChatViewModel) }
        .map { it == true }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    // ── Per-channel sticky hop limit + node default ──────────────────────────

    /** Per-channel sticky hop limit, null = follow the node's default. */
    val stickyHopLimit: StateFlow<Int?> = ChannelHopLimitFlow(channel)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The node's default hop limit; null until known. */
    val nodeHopLimit: StateFlow<Int?> = NodeHopLimitFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Hop choices shown in the send-settings sheet.
     */
    val hopLimitOptions: StateFlow<List<Int>> = HopChoicesFlow(nodeHopLimit)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, MESHTASTIC_HOP_CHOICES)

    /**
     * Effective hop limit for this channel, the sticky value if set, else
     * the node's current default.
     */
    val effectiveHopLimit: StateFlow<Int?> = combine(stickyHopLimit, nodeHopLimit) { s, n ->
        s ?: n
    }.distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    // ── MeshCore send chip region (sticky override only) ─────────────────────

    /**
     * Per-conversation sticky MeshCore send-region override; null = the node
     * default is in effect. A DM reads its app-state key, a channel its slot.
     */
    val stickyRegion: StateFlow<String?> = (if (dmContactId != null) {
        // A DM's region override lives in app state under a per-contact key.
        appStateRepository.observe(AppStateKeys.meshCoreDmRegion(dmContactId))
    } else {
        // A channel's override is stored on its conversation; no slot reads null.
        MeshcoreRegionFlow(channel)
    }).distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The MeshCore node carrying this conversation: for a DM the backing
     * node, for a channel the assigned node. Null when there is none. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val carryingMeshcoreNodeId: StateFlow<String?> =
        (if (dmContactId != null) {
            // For a DM only a MeshCore backing node counts; any other protocol gives null, which
            // turns off every MeshCore region flow.
            MeshcoreNodeIdFlow(nodeSlotInfo)
        } else {
            // For a channel the assigned node is used whatever its protocol.
            AssignmentNodeIdFlow(channel)
        })
            .distinctUntilChanged()
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Whether the carrying node supports unscoped sends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val meshcoreSupportsUnscoped: StateFlow<Boolean> = carryingMeshcoreNodeId
        .transformLatest { nodeId -> emitFirmwareVerCode(this, nodeId, this@ChatViewModel) }
        // Unscoped sends need MeshCore firmware v12 or later.
        .map { verCode -> (verCode ?: 0) >= 12 }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** The carrying node's default region; null = unscoped or not known. */
    val meshcoreNodeDefaultRegion: StateFlow<String?> = carryingMeshcoreNodeId
        .transformLatest { nodeId -> emitDefaultScopeName(this, nodeId, this@ChatViewModel) }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** True once the carrying node's default region is known. */
    val meshcoreNodeDefaultKnown: StateFlow<Boolean> = carryingMeshcoreNodeId
        .transformLatest { nodeId -> emitDefaultScopeKnown(this, nodeId) }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * Sticky override wins; otherwise the node default counts only once known. For example sticky
     * null, default "" and known true give "", shown as Unscoped; the same default while not yet
     * known gives null, shown as Node default.
     */
    val meshcoreEffectiveRegion: StateFlow<String?> = combine(
        stickyRegion, meshcoreNodeDefaultRegion, meshcoreNodeDefaultKnown,
    ) { sticky, default, known -> sticky ?: (if (known) default else null) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The region list the chip dropdown offers, re-read when the node
     * default changes. */
    val meshcoreRegions: StateFlow<List<String>> = combine(
        meshCoreRegionRepository.observeAll(),
        meshcoreNodeDefaultRegion,
    ) { rows, _ -> rows }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    // ── APRS send chip path (sticky override only) ───────────────────────────

    /** Per-conversation sticky APRS send path. A DM reads its app-state key,
     * a channel its slot; the stored name is parsed back to an [AprsPath]. */
    val stickyAprsPath: StateFlow<AprsPath> = (if (dmContactId != null) {
        // DM paths are stored in app state per contact.
        appStateRepository.observe(AppStateKeys.aprsDmPath(dmContactId))
    } else {
        // A missing name, or one that parse maps to null, reads as AprsPath.DEFAULT, so the
        // chip always has a path.
        AprsPathStringFlow(channel)
    }).map { name -> AprsPath.parse(name) ?: AprsPath.DEFAULT }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, AprsPath.DEFAULT)

    /**
     * Whether the current APRS channel is marked no-gate.
     */
    val aprsChannelNoGate: StateFlow<Boolean> = conversationKey
        .transformLatest { key -> emitAprsChannelNoGate(this, key) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** The path options for the sticky-path sheet. */
    val aprsPathOptions: List<AprsPath> = AprsPath.entries

    /**
     * True when this channel is flagged read-only; DM threads read false.
     */
    val isReadOnlyChannel: StateFlow<Boolean> = channel.mapAprsSlotChannel()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Publisher-supplied tag shown in the read-only banner; null = none. */
    val sendToTag: StateFlow<String?> = channel.mapAprsSendTag()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Note shown when the DM peer doesn't support reactions, or null.
     */
    val reactionsUnsupportedNote: StateFlow<String?> = dmContact.mapReactionsUnsupportedNotice()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * True when the backing node is APRS and its network has no APRS identity.
     */
    val aprsNeedsIdentity: StateFlow<Boolean> = combine(nodeSlotInfo, nodeManager.slots, aprsIdentities.byNetwork) { info, slots, identities ->
        aprsNeedsIdentity(info, slots, identities)
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Whether the APRS public-notice confirmation still has to be shown. */
    val needsAprsPublicNotice: StateFlow<Boolean> = combine(
        nodeProtocol,
        appStateRepository.observe("aprsPublicNoticeAcknowledged"),
    ) { protocol, acked ->
        protocol != null && needsAprsPublicNotice(protocol, acked)
    }.distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * The message id the short-name forwarding hint is anchored under, null =
     * no hint to show. Channels only.
     */
    val shortNameHintMessageId: StateFlow<String?> = if (channelId == null) {
        // DM threads show no hint.
        MutableStateFlow(null)
    } else {
        // "done" hides the hint for good and a stored "msg:<id>" anchors it under that message;
        // otherwise the messages are scanned for a mention of the node's short name.
        appStateRepository.observe("hint:shortNameForwarding")
            .transformLatest { stored -> emitShortNameHint(this, stored) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    }

    /**
     * Label for the send-settings chip: the hop limit on Meshtastic, the
     * region on MeshCore, the path on APRS. Null on a DM that isn't MeshCore.
     */
    val sendSettingsLabel: StateFlow<String?> = combine(
        nodeProtocol, effectiveHopLimit, meshcoreEffectiveRegion, stickyAprsPath,
    ) { protocol, node, mcRegion, aprsPath ->
        if (channelId == null && protocol != NodeProtocol.MESHCORE) {
            // DM off MeshCore: no per-contact settings to show.
            null
        } else when (protocol) {
            // Shows the effective hop count with singular or plural wording; for example 1 gives
            // "1 hop", 3 gives "3 hops", and null gives "Node default".
            NodeProtocol.MESHTASTIC -> {
                // Effective hop value when known, node default otherwise.
                node?.let { if (it == 1) "1 hop" else "$it hops" }
                    ?: "Node default"
            }
            // A non-null region is shown as is, except the empty string, which reads Unscoped.
            NodeProtocol.MESHCORE -> when {
                // `""` is the unscoped marker.
                mcRegion != null -> mcRegion.ifEmpty { "Unscoped" }
                else -> "Node default"
            }
            // APRS always has a path, since stickyAprsPath falls back to DEFAULT.
            NodeProtocol.APRS -> aprsPath.label
            // No carrying node.
            null -> null
        }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    // ── MeshCore region discovery ───────────────────────────────────────────

    internal val _regionDiscoveryState = MutableStateFlow<RegionDiscoveryState>(RegionDiscoveryState.Idle)

    /**
     * Exposed as the read-only type over the same mutable instance, so only this class changes the
     * discovery state.
     */
    val regionDiscoveryState: StateFlow<RegionDiscoveryState> = _regionDiscoveryState

    // Discovery passively hears region-tagged frames, so it gates on a
    // connected carrying node.
    val canDiscoverRegions: StateFlow<Boolean> = carryingMeshcoreNodeId
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf(null)
            else nodeManager.slots.map { slots -> slots.firstOrNull { it.node?.id == nodeId } }
        }
        .map { slot -> slot?.isConnected == true }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** The conversation's notification level; ALL when there is no channel row. */
    private val notificationLevel: StateFlow<ChannelNotificationLevel> = channel
        .mapNotificationLevel()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelNotificationLevel.ALL)

    /**
     * Current [ChannelMode] for this conversation; `NONE` when there is no
     * channel row.
     */
    private val channelMode: StateFlow<ChannelMode> = ChatViewModelModeFlow(channel)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelMode.NONE)

    /**
     * `true` iff this conversation is a [ChannelMode.TELEMETRY] channel.
     */
    private val isTelemetryChannel: StateFlow<Boolean> = ChatViewModelTelemetryFlow(channelMode)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Positions heard on this channel; empty on a DM thread. Built on first use. */
    private val channelPositions: StateFlow<List<ChannelMapNode>> by lazy {
        // lazy keeps these position flows from subscribing until the property is first read.
        if (channelId == null) {
            // DM threads have no channel positions.
            MutableStateFlow(emptyList<ChannelMapNode>())
        } else {
            @Suppress("UNCHECKED_CAST")
            currentNetworkId
                .transformLatest<String?, Any?> { networkId -> emitChannelPositions(networkId, this@ChatViewModel) }
                .map { it as List<ChannelMapNode> }
                .distinctUntilChanged { old, new -> old.size == new.size && old.containsAll(new) }
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
        }
    }

    /**
     * Channel key in import-ready text form; null on a DM thread or when the
     * channel carries no key.
     */
    private val channelKeyText: StateFlow<String?> = ChatViewModelDisplayKeyFlow(channel)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Channel-share input: the channel plus the effective MeshCore region.
     * Null on a DM. */
    private val channelShare: StateFlow<ChannelShare?> = ChatViewModelShareFlow(
        combine(channel, nodeShortName) { ch, name -> ChatViewModelChannelShare()(ch, name) }.distinctUntilChanged(),
    )
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Display-only temperature-unit preference.
     */
    private val temperatureUnit: StateFlow<TemperatureUnit> = unitPreferences.temperatureUnit

    /**
     * Per-channel radius for the environment panel; null on a DM thread.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val environmentRadiusKm: StateFlow<Int?> = conversationKey
        .flatMapLatest {
            // With no key the radius is null, which is how a DM thread reads.
            val chId = it ?: return@flatMapLatest flowOf<Int?>(null)
            // A missing or unreadable value means no radius limit.
            appStateRepository.observe(AppStateKeys.environmentRadiusKm(chId))
                .map { raw -> raw?.toIntOrNull() }
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Radius choices for the environment panel; null = whole network.
     */
    private val environmentRadiusOptionsKm: List<Int?> = listOf(5, 10, 25, 50, 100, null)

    /**
     * Environment panel for this channel; null on a DM thread. Telemetry
     * channels read the network snapshot, other channels the environment
     * snapshot.
     */
    private val environmentPanel: StateFlow<ChannelEnvironmentPanel?> = if (channelId != null) {
        // Thirty days of samples for this conversation, filtered by the radius around the own
        // position, in the user's temperature unit.
        combine(
            conversationKey.flatMapLatest { key ->
                if (key == null) flowOf(emptyList())
                else environmentMetricsHistoryRepository.observeForChannel(key, currentTimeMs() - 30L * 24 * 60 * 60 * 1000)
            },
            temperatureUnit,
            environmentRadiusKm,
            selfPosition,
            environmentRadiusKm.transformLatest { radiusKm -> environmentContactsFlow(this, radiusKm) },
        ) { samples, unit, radiusKm, self, positions ->
            environmentPanelOf(samples, unit, radiusKm, self, positions)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    } else {
        // DM thread: no panel.
        MutableStateFlow(null)
    }

    /**
     * True when the backing node broadcasts its position: on APRS a station
     * beacon mode other than OFF, on Meshtastic a cached position mode other
     * than OFF. False otherwise, including while nothing is cached.
     */
    private val floodPositionAvailable: StateFlow<Boolean> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        val nodeId = slot?.assignment?.nodeId
            ?: contact?.lastDmNodeId?.takeIf { preferred ->
                slots.any { it.node?.id == preferred && it.isConnected }
            }
            ?: slots.firstOrNull { it.isConnected }?.node?.id
        // A chosen node without a slot ends the check with false.
        val node = nodeId?.let { id -> slots.firstOrNull { it.node?.id == id }?.node }
            ?: return@combine false
        // Only APRS and Meshtastic can report broadcast positions; every other protocol reads
        // false.
        when (node.protocol) {
            // APRS reads the beacon mode of the network's current station identity.
            NodeProtocol.APRS -> {
                // No identity or no station gives null here, which counts as not broadcasting.
                val beaconMode = aprsIdentities.current(node.networkId)?.station?.beaconMode
                // Any beacon mode except OFF counts as broadcasting.
                beaconMode != null && beaconMode != AprsBeaconMode.OFF
            }
            // Meshtastic reads the cached device position section; this is evaluated only when
            // channel, contact or slots emit.
            NodeProtocol.MESHTASTIC -> {
                // A missing protocol handler or an uncached section gives null and so false.
                val section = nodeManager.getProtocol(node.id)?.meshtastic?.cachedPositionSection()
                // The position mode depends on whether the phone provides the position, so that
                // flag is passed with the section.
                section != null &&
                    DeviceConfigSerializer.readPositionMode(section, node.phoneProvidesPosition) !=
                    DeviceConfigSerializer.PositionMode.OFF
            }
            else -> false
        }
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * Position precision label of channel 0 on the backing Meshtastic node,
     * or empty when nothing qualifies. Re-read when the config cache revision
     * changes.
     */
    val floodPositionPrecision: StateFlow<String> = combine(
        channel, dmContact, nodeManager.slots, nodeManager.configCacheRevision,
    ) { slot, contact, slots, _ ->
        val nodeId = slot?.assignment?.nodeId
            ?: contact?.lastDmNodeId?.takeIf { preferred ->
                slots.any { it.node?.id == preferred && it.isConnected }
            }
            ?: slots.firstOrNull { it.isConnected }?.node?.id
        // Node choice matches floodPositionAvailable: the assignment's node, else a connected last
        // DM node, else the first connected node.
        val node = nodeId?.let { id -> slots.firstOrNull { it.node?.id == id }?.node }
        // Precision exists only on Meshtastic; other protocols or no node read empty.
        if (node == null || node.protocol != NodeProtocol.MESHTASTIC) return@combine ""
        // Channel index 0 is read from the node's cached config; configCacheRevision in the
        // combine re-runs this when the cache changes.
        val section = nodeManager.getProtocol(node.id)?.meshtastic?.cachedChannelSection(0)
            ?: return@combine ""
        // A section with no precision value is labelled as precision 0.
        channelPrecisionLabel(DeviceConfigSerializer.readChannelPositionPrecision(section) ?: 0)
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /**
     * Null when no backing node is known.
     */
    val txEnabled: StateFlow<Boolean?> = ChatViewModelTxEnabledFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Derived from nodeSlotInfo, so a syncing slot reads false.
     */
    val isConnected: StateFlow<Boolean> = ChatViewModelConnectedFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * Null when no backing node is known.
     */
    val networkColorArgb: StateFlow<Int?> = NodeSlotNetworkColorFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Starts at 228, the same cap used for Meshtastic and for no node.
     */
    val maxMessageLength: StateFlow<Int> = NodeSlotMaxMessageLengthFlow(nodeSlotInfo)
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, 228)

    /** Activity records for this channel, or the latest 100 for this DM contact. */
    internal val activityRecords: StateFlow<List<ActivityRecord>> = when {
        // Channel activity is keyed by the conversation, its assigned node and whether the slot is
        // the node's primary one.
        channelId != null -> ChannelSlotAssignmentFlow(channel)
            .distinctUntilChanged()
            .flatMapLatest { triple ->
                if (triple == null) flowOf(emptyList())
                else activityRepository.observeForChannel(triple.first, triple.second.orEmpty(), triple.third == 0)
            }
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        // The repository returns at most 100 records; they are re-sorted oldest first by
        // timestamp.
        dmContactId != null -> activityRepository.observeRecentForContact(dmContactId, 100)
            .map { records -> records.sortedBy { it.timestampMs } }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        else -> MutableStateFlow(emptyList())
    }

    /** The backing node's id paired with its network id. */
    private val currentNodeAndNetworkId: StateFlow<Pair<String, String>?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        chat.ramble.viewmodel.currentNodeAndNetworkId(slot, contact, slots)
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Network id alone, so network-scoped flows ignore changes to the node id.
     */
    internal val currentNetworkId: StateFlow<String?> = currentNodeAndNetworkId
        .map { it?.second }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Contact ids present on the current network; null when no network is known. */
    internal val currentNetworkContactIds: StateFlow<Set<String>?> = combine(
        currentNetworkId,
        contactRepository.observeNetworkIdsByContactId(),
    ) { networkId, networkIdsByContactId ->
        ChatViewModelCurrentNetworkContactIds()(networkId, networkIdsByContactId)
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * With no known network every contact is listed; otherwise only contacts present on that
     * network.
     */
    val contacts: StateFlow<List<Contact>> = combine(contactRepository.observeAll(), currentNetworkContactIds) { all, ids ->
        ChatViewModelContacts()(all, ids)
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /** Pinned contacts of this channel; empty on a DM thread. Built on first use. */
    val pinnedStacks: StateFlow<List<PinnedStack>> by lazy {
        // Built lazily, like channelPositions.
        if (channelId == null) {
            // DM threads have no pins.
            MutableStateFlow(emptyList<PinnedStack>())
        } else {
            // Pins are kept only for the current key, so after legacy resolution the canonical
            // key's pins show.
            val pins = combine(contactPinRepository.observeAll(), conversationKey) { all, key ->
                pinsForConversation(all, key)
            }.distinctUntilChanged()
            // Positions are looked up for the pinned contact ids and re-queried only when that id
            // list changes.
            val pinnedPositions = pins.map { list -> list.map { it.contactId }.distinct() }
                .distinctUntilChanged()
                .transformLatest { ids -> emitPinnedStacks(this, ids) }
            // Stacks are rebuilt when pins, contacts, messages or positions change.
            combine(pins, contacts, messages, pinnedPositions) { pinList, contactList, messageList, positions ->
                pinnedStacks(pinList, contactList, messageList, positions)
            }
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
        }
    }

    /**
     * Null until myContactId resolves and that id is present in the network-filtered contacts.
     */
    val selfContact: StateFlow<Contact?> = combine(myContactId, contacts) { id, list ->
        list.firstOrNull { it.id == id }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Mention candidates paired with recently active contacts. */
    private val mentionPool: StateFlow<Pair<List<Contact>, List<Contact>>> = combine(
        contacts, currentNetworkContactIds, myContactId, nodeProtocol, messages,
    ) { all, members, selfId, protocol, messageList ->
        mentionPool(all, members, selfId, protocol, messageList)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList<Contact>() to emptyList<Contact>())

    /**
     * StateFlow drops values equal to the current one, so equal lists do not re-emit here.
     */
    val mentionCandidates: StateFlow<List<Contact>> = mentionPool
        .firstContacts()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Second half of the pool: recent senders in message order.
     */
    val mentionRecents: StateFlow<List<Contact>> = mentionPool
        .secondContacts()
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Rebuilt from the network's neighbour edges; no network gives the empty graph.
     */
    val neighborGraph: StateFlow<NeighborGraph> = currentNetworkId
        .flatMapLatest { networkId ->
            if (networkId == null) flowOf(emptyList()) else contactRepository.observeNeighborEdges(networkId)
        }
        .map { edges -> NeighborGraph(edges) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, NeighborGraph.EMPTY)

    /**
     * Same node choice as currentNodeAndNetworkId, but yields only the hex id.
     */
    val selfHex: StateFlow<String?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        findSelfHex(slot, contact, slots)
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Combines relay-heard records, the neighbour graph, contacts, own hex and network id; the
     * heard records switch subscription when the network changes.
     */
    val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>> = combine(
        currentNetworkId.flatMapLatest { networkId ->
            if (networkId == null) flowOf(emptyMap()) else contactRepository.observePresenceByContactIdForNetwork(networkId)
        },
        neighborGraph,
        contacts,
        selfHex,
        currentNetworkId,
    ) { presences, graph, contactList, hex, networkId ->
        relayPresenceWithGraph(presences, graph, contactList, hex, networkId)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * Keyed by both node and network id; no backing node gives an empty map.
     */
    val relayByteFingerprints: StateFlow<Map<String, RelayByteFingerprint>> = currentNodeAndNetworkId
        .flatMapLatest { ids ->
            if (ids == null) flowOf(emptyMap())
            else contactRepository.observeRelayByteFingerprints(ids.second, ids.first)
        }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * DM threads read a constant empty heard set.
     */
    val channelHeard: StateFlow<ChannelHeard> = if (channelId == null) {
        // Both lists empty.
        MutableStateFlow(ChannelHeard(emptyList(), emptyList()))
    } else {
        // Heard data is recomputed each second so entries age out of the window.
        flow<ChannelHeard?> { emitChannelHeard(this, true, this@ChatViewModel) }
            .map { it ?: ChannelHeard(emptyList(), emptyList()) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelHeard(emptyList(), emptyList()))
    }

    /**
     * Contact map by id, fed by the contacts collector in init; used for delivery-notice and muted
     * labels.
     */
    internal val _contactByIdSnapshot = MutableStateFlow<Map<String, Contact>>(emptyMap())

    /**
     * Mutable working list owned by this instance; only the view-model code writes it.
     */
    internal val mutableBuckets: MutableList<InternalBucket> = ArrayList()

    /**
     * LinkedHashSet keeps insertion order and rejects duplicate record ids.
     */
    private val processedRecordIds = LinkedHashSet<String>()

    /**
     * Starts empty.
     */
    private var cachedMsgTimestamps = LongArray(0)

    /**
     * One of the inputs merged into the chat items.
     */
    private val _activityItems = MutableStateFlow<List<ChatActivityItem>>(emptyList())

    /**
     * Read-only view of the activity items.
     */
    val activityItems: StateFlow<List<ChatActivityItem>> = _activityItems.asStateFlow()

    /**
     * Working list for traceroute items.
     */
    internal val mutableTracerouteItems: MutableList<ChatItem.Traceroute> = ArrayList()

    /**
     * Merged into the chat items.
     */
    internal val _tracerouteItems = MutableStateFlow<List<ChatItem.Traceroute>>(emptyList())

    /**
     * LinkedHashMap keeps entries in insertion order, one value per contact id.
     */
    internal val pendingOutboundByContact: MutableMap<String, String> = LinkedHashMap()

    /**
     * Working list for ping items.
     */
    internal val mutablePingItems: MutableList<ChatItem.Ping> = ArrayList()

    /**
     * Merged into the chat items.
     */
    internal val _pingItems = MutableStateFlow<List<ChatItem.Ping>>(emptyList())

    /**
     * Keyed by contact id in insertion order.
     */
    internal val pendingPingsByContact: MutableMap<String, String> = LinkedHashMap()

    /**
     * Working list for outbound activity items.
     */
    private val mutableOutboundActivityItems: MutableList<ChatItem.OutboundActivity> = ArrayList()

    /**
     * Merged into the chat items.
     */
    private val _outboundActivityItems = MutableStateFlow<List<ChatItem.OutboundActivity>>(emptyList())

    /**
     * Working list for inbound directed items.
     */
    private val mutableInboundDirectedItems: MutableList<ChatItem.InboundDirectedActivity> = ArrayList()

    /**
     * Merged into the chat items.
     */
    private val _inboundDirectedItems = MutableStateFlow<List<ChatItem.InboundDirectedActivity>>(emptyList())

    // Items older than this are hidden; starts three hours back.
    private val _displayCutoffMs = MutableStateFlow(currentTimeMs() - 10_800_000L)

    /**
     * Clock value refreshed once a minute by init; it drives the stale-group check and
     * re-filtering.
     */
    private val _nowTick = MutableStateFlow(currentTimeMs())

    /** Delivery notices of this DM thread; empty for a channel. */
    private val deliveryNoticeItems: Flow<List<ChatItem.DeliveryNotice>> = if (dmContactId == null) {
        // Channels have no delivery notices.
        flowOf(emptyList())
    } else {
        // Each delivery event becomes a notice, relabelled whenever the contact snapshot changes.
        combine(
            messageRepository.observeDeliveryEventsForDm(dmContactId),
            _contactByIdSnapshot,
        ) { events, contactById ->
            events.map { event ->
                val fromContactId = event.fromContactId
                // Label fallback: the contact's short label, then a label derived from the id,
                // then the fixed text.
                val theirLabel = if (fromContactId != null) {
                    // Looked up in the snapshot, so a contact not yet collected falls through to
                    // the id label.
                    contactById[fromContactId]?.shortLabel
                        ?: contactIdLabel(fromContactId)
                        ?: "Their node"
                } else {
                    "Their node"
                }
                // Own side is labelled by the event's node, else the fixed text.
                val yourLabel = event.nodeId?.let { nodeLabelOf(it) } ?: "Your node"
                // The notice keeps the event id, time, message id and kind, with text built from
                // both labels.
                ChatItem.DeliveryNotice(
                    event.id,
                    event.timestampMs,
                    event.messageId,
                    event.kind,
                    deliveryEventText(event, theirLabel, yourLabel),
                )
            }
        }.distinctUntilChanged()
    }

    /**
     * Muted ids with no contact in the snapshot are dropped instead of shown raw.
     */
    private val mutedLabels: Flow<Map<String, String?>> = combine(nodeManager.mutedContactIds, _contactByIdSnapshot) { muted, contactById ->
        mutedLabels(muted, contactById)
    }.distinctUntilChanged()

    /**
     * The eight inputs reach MergedChatItemsFlow as one array in this order, so reordering the
     * arguments changes what each index holds. conflate skips intermediate merges when the
     * downstream falls behind.
     */
    private val _mergedChatItems: StateFlow<List<ChatItem>> = MergedChatItemsFlow(
        arrayOf(
            messages,
            activityItems,
            _tracerouteItems,
            _outboundActivityItems,
            _inboundDirectedItems,
            _pingItems,
            deliveryNoticeItems,
            mutedLabels,
        ),
        this,
    )
        .conflate()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Merged items with stale activity groups pruned: a group without muted
     * messages is dropped when it is older than two hours or when five newer
     * items already follow it.
     */
    internal val _allChatItems: StateFlow<List<ChatItem>> = combine(_mergedChatItems, _nowTick) { items, now ->
        val list = items.toMutableList()
        // Counts items newer than the current position, kept ones only.
        var newerCount = 0
        // Walks from the end, so removeAt never shifts an index still to be visited.
        for (i in list.lastIndex downTo 0) {
            // One item per step.
            val item = list[i]
            // Groups that hold muted messages are never pruned.
            if (item is ChatItem.ActivityGroup && item.item.mutedMessages.isEmpty()) {
                // 7,200,000 ms is two hours measured against the minute tick, so a group can stay
                // up to a minute past that.
                val stale = now - item.timestampMs > 7_200_000L
                // For example, five kept items after a fresh group remove it, while four keep it.
                if (stale || newerCount >= 5) {
                    // A removed group does not increase newerCount.
                    list.removeAt(i)
                } else {
                    // A kept group counts toward the five.
                    newerCount++
                }
            } else {
                // Every non-group item counts toward the five.
                newerCount++
            }
        }
        // Grouping runs on the pruned list so removed groups do not split message runs.
        computeMessageGrouping(list)
    }
        .conflate()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * The tick re-runs the filter each minute and dates the day separators.
     */
    val chatItems: StateFlow<List<ChatItem>> = combine(_allChatItems, _displayCutoffMs, _nowTick) { items, cutoff, now ->
        ChatViewModelChatItems()(items, cutoff, now)
    }
        .conflate()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * True when any item falls before the cutoff, that is when older items exist that are not
     * shown.
     */
    val hasOlderMessages: StateFlow<Boolean> = combine(_allChatItems, _displayCutoffMs) { items, cutoff ->
        items.any { it.timestampMs < cutoff }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * Message id to scroll to; null means no request.
     */
    private val _scrollRequest = MutableStateFlow<String?>(null)

    /**
     * Read-only view.
     */
    val scrollRequest: StateFlow<String?> = _scrollRequest.asStateFlow()

    /**
     * Message being replied to, null when none.
     */
    private val _replyTarget = MutableStateFlow<Message?>(null)

    /**
     * Read-only view.
     */
    val replyTarget: StateFlow<Message?> = _replyTarget.asStateFlow()

    /**
     * Starts false.
     */
    internal val _hasNewMessages = MutableStateFlow(false)

    /**
     * Read-only view.
     */
    val hasNewMessages: StateFlow<Boolean> = _hasNewMessages.asStateFlow()

    /**
     * Runs after every flow above exists, since its collectors read messages, activityRecords,
     * contacts and _allChatItems.
     */
    init {
        // A pending scroll target is revealed once its message has loaded,
        // waiting at most ten seconds.
        pendingChatNavigation.takeScrollTarget(channelId)?.let { id ->
            _scrollRequest.value = id
            // The scroll request is set at once; the reveal waits for the message in its own
            // coroutine.
            viewModelScope.launch {
                // Gives null after ten seconds, in which case no reveal happens.
                val loaded = withTimeoutOrNull(10_000L) {
                    // Suspends until the chat items, where revealMessage looks, contain the id.
                    firstMatchingChatItems(this@ChatViewModel, id)
                }
                // Only a message that actually loaded is revealed.
                if (loaded != null) {
                    // Runs only after the target message appeared in the list.
                    revealMessage(id)
                }
            }
        }
        // Feeds MessageListCollector every message list.
        viewModelScope.launch {
            // Guards the collector against exceptions.
            try {
                // collect handles each list fully before the next.
                messages.collect(MessageListCollector(this@ChatViewModel))
            } catch (e: CancellationException) {
                // Rethrown so scope cancellation still stops the collector.
                throw e
            } catch (e: Exception) {
                // Any other exception is printed and ends this collector; later lists are not
                // processed.
                println("ChatVM messages collector failed: ${e.message}")
            }
        }
        // Feeds processNewActivityRecords every record list.
        viewModelScope.launch {
            try {
                // collectLatest cancels the processing of older records when newer records
                // arrive.
                activityRecords.collectLatest { records -> processActivityRecords(this@ChatViewModel, records) }
            } catch (e: CancellationException) {
                // Cancellation still propagates.
                throw e
            } catch (e: Exception) {
                // Other failures are printed and end this collector.
                println("ChatVM activity collector failed: ${e.message}")
            }
        }
        // Keeps the contact-by-id snapshot in step with contacts.
        viewModelScope.launch {
            // Guards the snapshot collector.
            try {
                // Last list applied, so an equal list does not rebuild the map.
                var previous: List<Contact>? = null
                // Rebuilds the snapshot and the closed buckets' summaries when labels change.
                val summaryUpdater = ContactSummaryUpdater(this@ChatViewModel)
                // collectLatest lets a newer list replace one still being processed.
                contacts.collectLatest { list ->
                    if (list != previous) {
                        // Recorded before the map is built.
                        previous = list
                        summaryUpdater.update(list)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation still propagates.
                throw e
            } catch (e: Exception) {
                // Other failures are printed and end the snapshot updates.
                println("ChatVM contacts collector failed: ${e.message}")
            }
        }
        // On the first items, move the display cutoff: three hours before the
        // newest item if that is already hidden, else up to the 80th newest.
        viewModelScope.launch {
            // Waits once for the first non-empty list; later lists never move the cutoff from
            // here.
            val items = _allChatItems.first { it.isNotEmpty() }
            // Newest item time across the list.
            val newest = items.maxOf { it.timestampMs }
            // Everything is older than the initial three-hour cutoff.
            if (newest < _displayCutoffMs.value) {
                // The cutoff moves back to three hours before the newest item, so that span shows.
                _displayCutoffMs.value = newest - 10_800_000L
            } else if (items.size > 80) {
                // The item 80 from the end; with 100 items that is index 20.
                val cutoff = items[items.size - 80].timestampMs
                // The cutoff only ever moves forward here.
                if (cutoff > _displayCutoffMs.value) {
                    // Limits the first view to about 80 items.
                    _displayCutoffMs.value = cutoff
                }
            }
        }
        // Refresh the clock once a minute.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; delay is where cancellation takes effect.
            while (true) {
                // One minute between ticks.
                delay(60_000L)
                // Each tick re-runs pruning and cutoff filtering.
                _nowTick.value = currentTimeMs()
            }
        }
    }

    /**
     * Exposed straight from the node manager.
     */
    val dmRetries = nodeManager.dmRetries

    /**
     * Null when no contact action is pending.
     */
    private val _pendingContactAction = MutableStateFlow<PendingContactAction?>(null)

    /**
     * Read-only view.
     */
    val pendingContactAction: StateFlow<PendingContactAction?> = _pendingContactAction.asStateFlow()

    /**
     * extraBufferCapacity 1 lets tryEmit succeed without suspending; with no collector an event is
     * not kept.
     */
    private val _routePromptRequired = MutableSharedFlow<ContactRoutePrompt>(extraBufferCapacity = 1)

    val routePromptRequired: SharedFlow<ContactRoutePrompt> = _routePromptRequired.asSharedFlow()

    /**
     * Same one-slot buffer as the route prompt.
     */
    private val _connectPromptRequired = MutableSharedFlow<ConnectPrompt>(extraBufferCapacity = 1)

    val connectPromptRequired: SharedFlow<ConnectPrompt> = _connectPromptRequired.asSharedFlow()

    /**
     * One-shot prompt event, buffered like the others.
     */
    internal val _addChannelPromptRequired = MutableSharedFlow<AddChannelPrompt>(extraBufferCapacity = 1)

    val addChannelPromptRequired: SharedFlow<AddChannelPrompt> = _addChannelPromptRequired.asSharedFlow()

    /**
     * Carries error text.
     */
    internal val _addChannelErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val addChannelErrors: SharedFlow<String> = _addChannelErrors.asSharedFlow()

    /**
     * Built eagerly from the node manager and three repositories.
     */
    private val placement = ChannelPlacement(
        nodeManager,
        channelRepository,
        channelAssignmentRepository,
        networkChannelRepository,
    )

    /** Whether this channel is kept cached while disconnected; null when unknown. */
    val cacheWhileDisconnected: StateFlow<CacheWhileDisconnected?> = combine(
        channel.currentSlot(),
        nodeManager.slots,
        nodeManager.channelWatchNodeIds,
    ) { current, slots, watchingIds ->
        current?.let { (nodeId, isLive, slotIndex) ->
            cacheWhileDisconnectedSlot(slots.firstOrNull { it.node?.id == nodeId }?.node, nodeId in watchingIds, isLive, slotIndex)
        }
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    /**
     * Carries cache errors as text.
     */
    private val _cacheChannelErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val cacheChannelErrors: SharedFlow<String> = _cacheChannelErrors.asSharedFlow()

    /**
     * Carries removal errors as text.
     */
    private val _removeChannelErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val removeChannelErrors: SharedFlow<String> = _removeChannelErrors.asSharedFlow()

    /**
     * Starts empty.
     */
    private val _boostedMessageIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Read-only view.
     */
    val boostedMessageIds: StateFlow<Set<String>> = _boostedMessageIds.asStateFlow()

    /**
     * Starts empty.
     */
    internal var duplicateRuns: Map<String, List<String>> = emptyMap()

    /**
     * Carries APRS action errors as text.
     */
    private val _aprsActionErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val aprsActionErrors: SharedFlow<String> = _aprsActionErrors.asSharedFlow()

    private var cachedMsgTimestampsForRef: List<Message>? = null

    /** Incoming messages beyond this count have not yet been acknowledged by the user. */
    internal var lastSeenCount: Int = 0

    /**
     * Holds the running discovery so that a restart or clearRegionDiscovery can cancel it.
     */
    private var regionDiscoveryJob: Job? = null

    /**
     * Forwards the peek's channel and DM targets to pendingChatNavigation and changes no read
     * state.
     */
    fun openPeek(item: UnreadPeekItem) {
        pendingChatNavigation.request(item.targetChannelId, item.targetDmContactId)
    }

    /**
     * Marks read every conversation behind the visible peeks except the open one. Network peeks
     * are matched to candidates by networkId, while DM peeks supply their contact id directly.
     * Example: a visible network peek N1 with candidates (N1, c1), (N1, c2) and (N2, c3), and
     * current conversation c2, marks only c1.
     */
    fun clearUnreadPeeks() {
        val peeks = unreadPeeks.value
        if (peeks.isEmpty()) return
        val visibleNetworkPeeks = peeks.filter { it.kind == UnreadPeekKind.NETWORK }
        val visibleNetworkIds = visibleNetworkPeeks.map { it.id }.toSet()
        // Fallback order matters, because a candidate whose conversationId equals this value is
        // not marked read.
        val currentConversationId = conversationKey.value ?: channelId ?: dmContactId
        val networkIds = unreadPeekViewModel.candidates.value
            .filter { it.kind == UnreadPeekKind.NETWORK }
            .filter { it.networkId in visibleNetworkIds && it.conversationId != currentConversationId }
            .map { it.conversationId }
        // Contact ids are not filtered against the open DM, so the open contact is also marked
        // read if one of its peeks is visible.
        val contactIds = peeks.mapNotNull { it.targetDmContactId }
        // Both id lists are built before launching, so the writes use a snapshot that later peek
        // changes cannot affect.
        readMarkScope.launch {
            ChatViewModelClearUnreadPeeks(networkIds, contactIds, this@ChatViewModel)()
        }
    }

    /**
     * Returns the id of the first connected node on the open channel's network. Returns null when
     * no channel is open, the channel has no networkId, or no connected node matches.
     */
    fun getMissingChannelNodeId(): String? {
        val conversation = channel.value?.conversation ?: return null
        val networkId = conversation.networkId ?: return null
        return nodeManager.slots.value.firstOrNull { it.isConnected && it.node?.networkId == networkId }?.node?.id
    }

    /** Digipeaters stored for a DM contact, read from a comma-separated list. */
    private suspend fun aprsDmDigipeaters(contactId: String): List<String>? =
        appStateRepository.get(AppStateKeys.aprsDmDigipeaters(contactId))?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

    /** Remember the route (network and node) for the open DM. */
    fun setDmRoute(networkId: String, nodeId: String) {
        // In a channel chat there is no contact, so the call returns without storing anything.
        val contactId = dmContactId ?: return
        viewModelScope.launch { contactRepository.rememberDmRoute(contactId, networkId, nodeId) }
    }

    /** Set the channel's APRS no-gate flag. */
    fun setAprsChannelNoGate(on: Boolean) {
        // Without a conversation key the flag is not stored.
        val key = conversationKey.value ?: return
        viewModelScope.launch { setAprsChannelNoGate(on, key) }
    }

    /** Set the sticky APRS path override for the active conversation (channel or DM). DEFAULT clears it. */
    fun setStickyAprsPath(path: AprsPath) {
        // A DM takes precedence; otherwise the path is stored on the open channel's conversation,
        // and nothing happens if no channel is loaded.
        if (dmContactId != null) {
            viewModelScope.launch { setStickyAprsPath(dmContactId, path) }
        } else {
            val convId = channel.value?.conversation?.id ?: return
            // DEFAULT is stored as null, which clears the override; any other path is stored as
            // its storageValue.
            viewModelScope.launch { networkChannelRepository.setAprsPath(convId, if (path == AprsPath.DEFAULT) null else path.storageValue) }
        }
    }

    /** Id of the node in the active slot - what the "short names are shared" hint links to. */
    val shortNameHintNodeId: String?
        get() = nodeSlotInfo.value.nodeId

    /**
     * The hint's message id for one node slot: every change to the node's dismissal flag or to
     * the messages reruns the decision, and each new decision is stored.
     */
    internal fun Pair<Triple<String?, String, NodeProtocol?>, Pair<String?, String?>>.shortNameHintMessageTransform(): Flow<String?> {
        val (dest, shortName, protocol) = first
        if (dest == null || protocol != NodeProtocol.MESHTASTIC || shortName.isEmpty()) return flowOf(null)
        // Each slot starts a fresh cursor, so its first run scans every message.
        val cursor = Ref.ObjectRef<String?>()
        return ShortNameHintMessageIdFlow(
            combine(
                appStateRepository.observe(AppStateKeys.shortNameForwarding(dest)),
                messages,
            ) { dismissed, msgs ->
                shortNameHintDecision(dismissed, msgs, cursor, shortName.lowercase(), second)
            }
                .distinctUntilChanged()
                .onEach { recordShortNameHint(it) },
        )
    }

    /** Remember that the APRS public notice was acknowledged. */
    fun acknowledgeAprsPublicNotice() {
        // Fire-and-forget: the write runs on viewModelScope, so it is cancelled if the view model
        // is cleared first.
        viewModelScope.launch {
            appStateRepository.set("aprsPublicNoticeAcknowledged", "1")
        }
    }

    /** Close the "short names are shared in this chat" hint for good. */
    fun openShortNameForwardingHint() {
        viewModelScope.launch {
            appStateRepository.set("hint:shortNameForwarding", "done")
        }
    }

    fun setStickyHopLimit(hopLimit: Int?) {
        // Does nothing when there is no conversation or it has no id.
        val conv = channel.value?.conversation ?: return
        val channelId = conv.id ?: return
        // Setting the hop limit to exactly the node's own value is stored as
        // null (no per-chat override).
        val storedHopLimit = hopLimit.takeIf { it != nodeHopLimit.value }
        viewModelScope.launch {
            networkChannelRepository.setMeshtasticHopLimit(channelId, storedHopLimit)
        }
    }

    /**
     * Set or clear the per-chat region. null, the node's default region, or ""
     * when the node is known to have no default region all store no override.
     */
    fun setStickyRegion(region: String?) {
        // Examples: default "eu" and region "eu" store null; region "" with no default, known,
        // stores null; region "" with default "eu" keeps "".
        val nodeWide = meshcoreNodeDefaultRegion.value
        // "" is kept unless the node is known to have no default region;
        // the node's own default region is stored as null.
        val storedRegion = when {
            region == null -> null
            region == "" -> if (nodeWide == null && meshcoreNodeDefaultKnown.value) null else region
            region == nodeWide -> null
            else -> region
        }
        // Direct messages store the region by contact id through setStickyRegionForDm. The return
        // keeps the channel write below from also running.
        val storedChannelId = dmContactId
        if (storedChannelId != null) {
            viewModelScope.launch {
                storeStickyRegion(storedChannelId, storedRegion)
            }
            return
        }
        // In channel chats, does nothing while no conversation id is available.
        val channelId = channel.value?.conversation?.id ?: return
        viewModelScope.launch {
            networkChannelRepository.setMeshcoreRegion(channelId, storedRegion)
        }
    }

    /**
     * The name is passed on unchanged; nothing here checks it for empty or repeated names.
     */
    fun addRegion(name: String) {
        viewModelScope.launch {
            meshCoreRegionRepository.add(name)
        }
    }

    /**
     * Returns without touching the discovery state when no MeshCore node is carried or it has no
     * MeshCore connection.
     */
    fun startRegionDiscovery() {
        val rawId = carryingMeshcoreNodeId.value ?: return
        val conn = nodeManager.getProtocol(rawId)?.meshcore ?: return
        // Cancels any earlier run first, so two runs never write the shared state at once.
        regionDiscoveryJob?.cancel()
        _regionDiscoveryState.value = RegionDiscoveryState.Probing(0)

        regionDiscoveryJob = viewModelScope.launch {
            // Hex ids of the nodes the radio knows, in the order they were listed.
            val heard = LinkedHashSet<String>()
            // Returns only after both listings finish, so sources is built from the complete heard
            // set.
            coroutineScope {
                // One probe round: repeaters answering the discover request are collected into
                // heard, while the Probing state counts the seconds.
                regionDiscoveryRound(this@ChatViewModel, conn, Ref.LongRef(), heard)
            }

            // Only the first six nodes with a known public key are asked.
            val sources = heard.mapNotNull { hex ->
                contactRepository.getByHex(hex).firstOrNull { it.publicKey != null }
                    ?.let { contact -> contact.publicKey?.let { Triple(hex, it, contact.displayName) } }
            }.take(6)

            // Region name -> display names of the nodes that reported it.
            val regionToContributors = LinkedHashMap<String, MutableList<String>>()
            var answered = 0
            var floodsUnscoped = false
            for ((index, source) in sources.withIndex()) {
                val (hex, publicKey, displayName) = source
                // The index is zero-based, so the first of four sources reports Querying(0, 4).
                _regionDiscoveryState.value = RegionDiscoveryState.Querying(index, sources.size)
                // Cleared when the request could not be sent; the remaining nodes are skipped then.
                var reachable = true
                // A timeout yields null while reachable stays true, so the node counts as
                // unanswered and the loop moves on to the next source.
                val reply = withTimeoutOrNull(12_000L) {
                    if (conn.sendRegionsReq(publicKey, hex)) {
                        conn.events.filterIsInstance<ProtocolEvent.MeshCoreRegions>().first { it.repeaterHex == hex }
                    } else {
                        reachable = false
                        null
                    }
                }
                // A failed send ends the querying stage, but the replies already collected are
                // still reported.
                if (!reachable) break
                if (reply != null) {
                    answered++
                    if (reply.floodsUnscoped) floodsUnscoped = true
                    for (name in reply.names) {
                        // A name reported by several nodes collects each of their display names,
                        // and a repeated display name is removed later by distinct.
                        regionToContributors.getOrPut(name) { ArrayList() }.add(displayName)
                    }
                }
            }

            // Read once at the end, so regions added while discovery runs are still compared with
            // this snapshot.
            val known = meshcoreRegions.value.toSet()
            // Sorting by alreadyAdded puts false before true, so new regions come first and each
            // group is ordered case-insensitively, e.g. "beta", "Zulu", then an existing "Alpha".
            val candidates = regionToContributors.entries.map { (name, contributors) ->
                DiscoveredRegion(name, contributors.distinct(), name in known)
            }.sortedWith(compareBy({ it.alreadyAdded }, { it.name.lowercase() }))

            // The fourth value counts heard nodes that were not asked, e.g. 10 heard with 4 usable
            // keys gives 6.
            _regionDiscoveryState.value = RegionDiscoveryState.Finished(
                candidates,
                heard.size,
                answered,
                heard.size - sources.size,
                floodsUnscoped
            )
        }
    }

    /** Adds the ticked discovered regions to the MeshCore region list. */
    fun addRegions(names: List<String>) {
        // An empty selection skips the save entirely.
        if (names.isEmpty()) return
        viewModelScope.launch {
            // Names already in the list are skipped, and duplicates among the new names are
            // dropped.
            chat.ramble.viewmodel.addRegions(this@ChatViewModel, names.distinct() - meshcoreRegions.value.toSet())
        }
    }

    /** Cancels any running discovery and returns to idle. */
    fun clearRegionDiscovery() {
        // Cancelling the job stops the coroutine at its next suspension point, so a running probe
        // or query does not go on to write Finished.
        regionDiscoveryJob?.cancel()
        regionDiscoveryJob = null
        _regionDiscoveryState.value = RegionDiscoveryState.Idle
    }

    /** Whether this conversation's channel rings on a received message. */
    fun getNotificationLevel(): StateFlow<ChannelNotificationLevel> = notificationLevel

    fun setNotificationLevel(level: ChannelNotificationLevel) {
        // Does nothing while no channel with a conversation is loaded.
        val id = channel.value?.conversation?.id ?: return
        viewModelScope.launch { networkChannelRepository.setNotificationLevel(id, level) }
    }

    /** Mesh mode for this conversation's channel. */
    fun getChannelMode(): StateFlow<ChannelMode> = channelMode

    /** True when this conversation is a telemetry-mesh group. */
    fun isTelemetryChannel(): StateFlow<Boolean> = isTelemetryChannel

    fun setChannelMode(mode: ChannelMode) {
        val id = channel.value?.conversation?.id ?: return
        viewModelScope.launch { networkChannelRepository.setMode(id, mode) }
    }

    /** On sets the telemetry mode, off clears it. */
    fun setTelemetryChannel(enabled: Boolean) {
        // Any mode other than TELEMETRY counts as off, and turning it off sets NONE.
        setChannelMode(if (enabled) ChannelMode.TELEMETRY else ChannelMode.NONE)
    }

    /** The map-able nodes on this channel. */
    @JvmName("channelPositionsFlow") // the lazy private property above takes getChannelPositions()
    fun getChannelPositions(): StateFlow<List<ChannelMapNode>> = channelPositions

    /** This channel's shareable key text. */
    fun getChannelKeyText(): StateFlow<String?> = channelKeyText

    /** This channel's shareable slots. */
    fun getChannelShare(): StateFlow<ChannelShare?> = channelShare

    /** The user's temperature unit preference. */
    fun getTemperatureUnit(): StateFlow<TemperatureUnit> = temperatureUnit

    /** The charting-radius filter, null = unlimited. */
    fun getEnvironmentRadiusKm(): StateFlow<Int?> = environmentRadiusKm

    /** The panel's empty message. */
    internal fun environmentEmptyNote(
        protocol: NodeProtocol?,
        geoRadiusKm: Int?,
        hasTelemetry: Boolean,
        locationShared: Boolean,
    ): String = when {
        // Branch order matters: locationShared is only checked when a radius is set, e.g. radius 25,
        // something heard and no own position gives this message.
        geoRadiusKm != null && hasTelemetry && !locationShared ->
            "No position is known for this node, so nothing can be charted within $geoRadiusKm km. " +
                "Set the Charting Radius to Any to chart every report."
        // Reached when a radius is set and reports arrived, but none from within that distance.
        geoRadiusKm != null && hasTelemetry ->
            "No reports from within $geoRadiusKm km yet. Widen the Charting Radius to include farther nodes."
        // With no radius, or nothing heard, the message depends only on the protocol.
        protocol == NodeProtocol.APRS ->
            "No weather reports have arrived yet. They appear as stations within range beacon them."
        else ->
            "No telemetry has arrived on this channel. Meshtastic nodes broadcast telemetry on " +
                "their primary channel, so a sensor has to use this channel as its primary for its " +
                "readings to show here."
    }

    fun getEnvironmentRadiusOptionsKm(): List<Int?> = environmentRadiusOptionsKm

    /** Sets the charting-radius filter for the active conversation. */
    fun setEnvironmentRadiusKm(km: Int?) {
        // Keyed by the conversation key rather than the channel's conversation id, and null stores
        // the unlimited radius.
        val key = conversationKey.value ?: return
        viewModelScope.launch {
            setEnvironmentRadiusKm(km, key)
        }
    }

    fun getEnvironmentPanel(): StateFlow<ChannelEnvironmentPanel?> = environmentPanel

    /** Whether a flood position request is available on this channel. */
    fun getFloodPositionAvailable(): StateFlow<Boolean> = floodPositionAvailable

    /** Hides a pinned stack in this conversation, stamped with the current time. */
    fun hidePinnedStack(contactId: String) {
        // The hidden state is stored per conversation key, so with no open conversation there is
        // nowhere to store it and the call does nothing. Hiding stamps the current time, and
        // revealing clears the stamp with null.
        val key = conversationKey.value ?: return
        launchQuietly("hidePinnedStack") {
            contactPinRepository.setHidden(contactId, key, currentTimeMs())
        }
    }

    /** Recorded position samples for a contact. */
    suspend fun positionHistory(contactId: String): List<PositionSample> =
        positionHistoryRepository.getForContact(contactId)

    /** Shows a previously hidden pinned stack in this conversation again. */
    fun revealPinnedStack(contactId: String) {
        val key = conversationKey.value ?: return
        launchQuietly("revealPinnedStack") {
            contactPinRepository.setHidden(contactId, key, null)
        }
    }

    /**
     * Only the latest position is kept, and each call overwrites the previous one.
     */
    fun setPhonePosition(latitude: Double, longitude: Double) {
        phonePosition.value = GeoPosition(latitude, longitude)
    }

    /**
     * The cache is checked by reference (===), not by content. Two reads of the same snapshot
     * share one array, while a new list with equal contents still triggers a rebuild. The returned
     * array is the cache itself, so writing into it would corrupt later reads.
     */
    private fun messageTimestamps(): LongArray {
        val list = messages.value
        if (list === cachedMsgTimestampsForRef) {
            return cachedMsgTimestamps
        }
        val timestamps = LongArray(list.size) { list[it].timestampMs }
        cachedMsgTimestamps = timestamps
        cachedMsgTimestampsForRef = list
        return timestamps
    }

    /** Whole-chat emptiness, read from the current snapshot. */
    fun hasChatItems(): Boolean = chatItems.value.isNotEmpty()

    /**
     * Resetting to null lets the same id be requested again. A StateFlow does not re-emit a value
     * equal to its current one.
     */
    fun consumeScrollRequest() { _scrollRequest.value = null }

    /**
     * Opens a linked message. A message from another channel is routed
     * through [pendingChatNavigation]; otherwise it is revealed here.
     * Returns `false` when the message isn't among the loaded chat items.
     */
    fun openLinkedMessage(target: Message): Boolean {
        // A target with a null channelId, or one in this same channel, is handled locally.
        // Otherwise navigation is requested and true is returned without checking whether the
        // target is loaded anywhere.
        if (target.channelId != null && target.channelId != channelId) {
            pendingChatNavigation.request(target.channelId, null, target.id)
            return true
        }
        return revealMessage(target.id)
    }

    fun showMessage(messageId: String): Boolean = revealMessage(messageId)

    private fun revealMessage(messageId: String): Boolean {
        // When the item is not found, false is returned and neither the cutoff nor the scroll
        // request changes.
        val item = _allChatItems.value.firstOrNull { it.id == messageId } ?: return false
        // The cutoff only ever moves back here. With the item at 2,000,000 ms and the cutoff at
        // 3,000,000 ms, the new cutoff is 2,000,000 − 900,000 = 1,100,000 ms. Items already newer
        // than the cutoff leave it unchanged.
        if (item.timestampMs < _displayCutoffMs.value) {
            // Move the cutoff to 15 minutes before the target so it gets shown.
            _displayCutoffMs.value = item.timestampMs - 15L * 60_000L
        }
        // The request is set after the cutoff so that, when the list reacts, the target already
        // falls within the displayed range.
        _scrollRequest.value = messageId
        return true
    }

    /** Stops further automatic DM retries for one message. */
    fun cancelDmRetries(messageId: String) {
        // The message is looked up when the coroutine runs, not when the call is made. An unknown
        // id, or a node with no protocol, leaves every retry untouched.
        viewModelScope.launch {
            // Per-message: find the message, branch on its own
            // nodeId's protocol.
            val messages = messages.value
            val msg = messages.firstOrNull { it.id == messageId } ?: return@launch
            val protocol = nodeManager.getProtocol(msg.nodeId)
            // Try APRS first.
            protocol?.aprs?.cancelRetries(messageId)
            // Then MeshCore.
            protocol?.meshcore?.cancelRetries(messageId)
        }
    }

    /**
     * Message budget for the compose text, given the active node, the
     * chat mode, the reply target and the MeshCore device name.
     */
    fun composeBudget(text: String): MessageBudget {
        // The shortcodes are expanded before budgeting, so the count reflects the text as sent.
        // The device name falls back to an empty string when there is no node id, no protocol or
        // no MeshCore handler.
        val slot = nodeSlotInfo.value
        return MessageBudget.of(
            slot.protocol,
            EmojiShortcodes.expand(text),
            dmContactId != null,
            _replyTarget.value,
            slot.nodeId?.let { nodeManager.getProtocol(it) }?.meshcore?.selfDeviceName() ?: "",
            slot.maxMessageLength,
        )
    }

    /**
     * Send [body] into [channelId] or [dmContactId], quoting [_replyTarget] if set.
     *
     * @param hopLimit Meshtastic only — this send's hop limit, or null to use the
     *   conversation's configured one.
     * @param aprsPath APRS only — this one send's path, or null to use [stickyAprsPath].
     */
    fun sendMessage(
        body: String,
        hopLimit: Int? = null,
        aprsPath: AprsPath? = null,
    ) {
        // Expand `:shortcode:` emoji before sending.
        val trimmed = EmojiShortcodes.expand(body.trim())
        // A body that is only whitespace sends nothing and leaves the reply target in place; the
        // long-message check below measures the raw body, not the trimmed text.
        if (trimmed.isEmpty()) return
        if (composeBudget(body).isLong) affordanceHints.recordLongMessageSent()
        val replyTo = _replyTarget.value
        // Cleared before the launch, so the quote belongs to this send alone even if another send
        // follows before the coroutine runs.
        _replyTarget.value = null
        viewModelScope.launch {
            try {
                if (channelId != null) {
                    // If any of channel, assignment, protocol or own contact id is missing, the
                    // send ends silently.
                    val slot = channel.value ?: return@launch
                    val assignment = slot.assignment ?: return@launch
                    val nodeId = assignment.nodeId
                    val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                    val myContactId = getMyContactId(nodeId) ?: return@launch
                    // The handlers are nullable; only those the node has are called, with the same
                    // slot, text and reply id.
                    protocol.meshtastic?.sendTextMessage(
                        channelIndex = assignment.slotIndex,
                        text = trimmed,
                        replyToId = replyTo?.id,
                        fromContactId = myContactId,
                        hopLimit = hopLimit ?: slot.conversation.meshtasticHopLimit,
                    )
                    protocol.meshcore?.sendChannelMessage(
                        channelSlot = assignment.slotIndex,
                        text = trimmed,
                        senderContactId = myContactId,
                        replyId = replyTo?.id,
                    )
                    // APRS uses this send's path if one was given, else the sticky path.
                    protocol.aprs?.let { aprs ->
                        val sendResult = aprs.sendChannelMessage(
                            channelSlot = assignment.slotIndex,
                            body = trimmed,
                            path = aprsPath ?: stickyAprsPath.value,
                            replyId = replyTo?.id,
                            noGate = aprsChannelNoGate.value,
                            keepPath = aprsPath != null,
                        )
                        // A failed APRS result reports its message, or "Not sent" when it has
                        // none.
                        sendResult.exceptionOrNull()?.let { error ->
                            _aprsActionErrors.tryEmit(error.message ?: "Not sent")
                        }
                    }
                } else if (dmContactId != null) {
                    // The repository copy is preferred; dmContact.value is the fallback.
                    val contact = contactRepository.getById(dmContactId) ?: dmContact.value ?: return@launch
                    // If the send can't go out yet, it is kept as a pending contact action.
                    dispatchContactAction(
                        contact = contact,
                        purpose = ContactRoutePurpose.DM,
                        onSingle = { candidate -> sendMessageTo(contact, trimmed, replyTo, hopLimit, aprsPath ?: stickyAprsPath.value, candidate) },
                        onPicker = { _pendingContactAction.value = PendingContactAction.SendDm(dmContactId, trimmed, replyTo?.id, hopLimit) },
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; every other failure is
                // reported as an error text.
                if (e is CancellationException) throw e
                _aprsActionErrors.tryEmit(e.message ?: "Not sent")
            }
        }
    }

    fun connectRoute(prompt: ConnectPrompt) {
        viewModelScope.launch {
            // Remembers a DM route first, then connects the prompt's node and sends the action
            // that waited for it.
            ChatViewModelConnectRoute(prompt, this@ChatViewModel)()
        }
    }

    /**
     * Opens the chat a tapped channel token refers to. When no known channel
     * matches, and the token is long enough, the node is asked to take the
     * channel on a free live slot.
     */
    fun onChannelTokenTapped(token: String) {
        // A known token navigates at once, with no coroutine and no prompt.
        channelTokenLookup.value[token]?.let { slot ->
            pendingChatNavigation.request(slot, null)
            return
        }

        val info = nodeSlotInfo.value
        val protocol = info.protocol ?: return
        // Tokens shorter than two characters never raise a prompt.
        if (token.length < 2) return
        viewModelScope.launch {
            // Emits the add-channel prompt, or an error for a name the protocol cannot hold.
            chat.ramble.viewmodel.onChannelTokenTapped(protocol, token, this@ChatViewModel, info)
        }
    }

    /**
     * The lowest live-channel slot (100 and up) not in [used], or null when the
     * node is unknown or doesn't support live channels.
     */
    private suspend fun liveSlotFor(nodeId: String, used: Set<Int>): Int? {
        val node = nodeRepository.getById(nodeId) ?: return null
        if (!nodeManager.supportsLiveChannels(node)) return null
        // For used slots {100, 101, 103} this yields 102; the set is finite, so the search always
        // ends.
        return generateSequence(100) { it + 1 }.first { it !in used }
    }

    fun confirmAddChannel(prompt: AddChannelPrompt) {
        viewModelScope.launch {
            val info = nodeSlotInfo.value
            val nodeId = info.nodeId
            // Key text that doesn't decode as hex ends the request without emitting any error.
            val key = HexCodec.decodeOrNull(prompt.keyHex) ?: return@launch
            when (prompt.protocol) {
                NodeProtocol.MESHCORE -> {
                    val mc = nodeId?.let { nodeManager.getProtocol(it)?.meshcore }
                    if (mc == null || nodeId == null || !info.isConnected) {
                        _addChannelErrors.emit("Connect a MeshCore node to add channels.")
                        return@launch
                    }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // Takes the lowest index below maxGroupChannels that has no stored assignment,
                    // so used {0,1} with 4 slots gives 2. liveSlotFor is asked only when every
                    // index in that range is taken.
                    val free = (0 until mc.maxGroupChannels).firstOrNull { it !in usedFromDb }
                        ?: liveSlotFor(nodeId, usedFromDb)
                    if (free == null) { _addChannelErrors.emit("No free channel slots on this node."); return@launch }
                    // The node write comes before anything is persisted, so a rejected write
                    // leaves no channel record behind. This branch creates the channel but stores
                    // no assignment itself.
                    if (!mc.sendSetChannel(free, prompt.name, key)) {
                        _addChannelErrors.emit("The node rejected the channel write."); return@launch
                    }
                    // A node with no network id ends here without an error, even though the node
                    // write already succeeded.
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    val channel = channelRepository.findOrCreate(NodeProtocol.MESHCORE, prompt.name, key)
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), dmContactId = null)
                }
                NodeProtocol.MESHTASTIC -> {
                    val mt = nodeId?.let { nodeManager.getProtocol(it)?.meshtastic }
                    if (mt == null || nodeId == null || !info.isConnected) {
                        _addChannelErrors.emit("Connect a Meshtastic node to add channels.")
                        return@launch
                    }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // The slot search starts at 1, so index 0 is never handed out. Used {0,1,2}
                    // with 8 slots gives 3.
                    val maxChannels = if (nodeManager.watchesChannels(nodeId)) 64 else 8
                    val free = (1 until maxChannels).firstOrNull { it !in usedFromDb }
                        ?: liveSlotFor(nodeId, usedFromDb)
                    if (free == null) { _addChannelErrors.emit("No free channel slots on this node."); return@launch }
                    if (!mt.sendSetChannel(free, prompt.name, key)) {
                        _addChannelErrors.emit("The node rejected the channel write."); return@launch
                    }
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    val channel = channelRepository.findOrCreate(NodeProtocol.MESHTASTIC, prompt.name, key)
                    // As with MeshCore, the assignment, network link and orphan cleanup are
                    // stored only after the node accepts the write.
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, free), nodeId, channel.id, free, deviceReportedName = prompt.name),
                    )
                    networkChannelRepository.findOrCreate(networkId, channel.id)
                    channelRepository.deleteOrphans()
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), dmContactId = null)
                }
                NodeProtocol.APRS -> {
                    // APRS needs only a node id, not a live connection, and its channels carry no
                    // key.
                    if (nodeId == null) { _addChannelErrors.emit("Add an APRS node to this network to join channels."); return@launch }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // The search starts at 3 and has no upper bound, so it always finds an index:
                    // used {3,4} gives 5.
                    val free = generateSequence(3) { it + 1 }
                        .first { it !in usedFromDb }
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    // Strips one leading '#' and adds one back, so "ops" and "#ops" both become
                    // "#ops", while "##ops" stays "##ops".
                    val name = "#" + prompt.name.removePrefix("#")
                    val channel = channelRepository.findOrCreate(NodeProtocol.APRS, name, ByteArray(0))
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, free), nodeId, channel.id, free, deviceReportedName = name),
                    )
                    networkChannelRepository.findOrCreate(networkId, channel.id)
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), dmContactId = null)
                }
            }
        }
    }

    // Sets the cached-while-disconnected flag of the channel on the node it is assigned to;
    // an error message returned by the placement is reported on cacheChannelErrors.
    fun setCacheWhileDisconnected(cached: Boolean) {
        launchQuietly("setCacheWhileDisconnected") {
            val current = channel.value?.assignment ?: return@launchQuietly
            // The node is found through the live slots, not the assignment, so a node that isn't
            // in any slot makes the call return silently.
            val slot = nodeManager.slots.value.firstOrNull { it.node?.id == current.nodeId }
            val node = slot?.node ?: return@launchQuietly
            placement.setCached(node, current.id, cached)?.let { _cacheChannelErrors.emit(it) }
        }
    }

    // Deletes this channel: if it is assigned to a node slot, the node deletes the slot first
    // (Meshtastic's primary channel, slot 0, can't be removed), then the assignment is dropped.
    // Afterwards its messages and network membership are removed, orphaned channel rows are
    // swept and navigation returns to the network home.
    fun removeChannel() {
        viewModelScope.launch {
            // The channel is read once, so every later step works on the same assignment and
            // conversation even if the channel flow changes meanwhile.
            val snapshot = channel.value ?: return@launch
            snapshot.assignment?.let { assignment ->
                val proto = nodeManager.getProtocol(assignment.nodeId)
                val meshcore = proto?.meshcore
                val meshtastic = proto?.meshtastic
                when {
                    meshcore != null -> {
                        // A false result stops the removal before any local row is touched.
                        if (!meshcore.sendDeleteChannel(assignment.slotIndex)) {
                            _removeChannelErrors.emit("The node rejected the channel removal.")
                            return@launch
                        }
                    }
                    meshtastic != null -> {
                        if (assignment.slotIndex == 0) {
                            _removeChannelErrors.emit("The primary channel can't be removed.")
                            return@launch
                        } else {
                            // Unlike the meshcore branch, the result of this call isn't checked,
                            // so local deletion always follows.
                            meshtastic.sendDeleteChannel(assignment.slotIndex)
                        }
                    }
                    else -> {
                        _removeChannelErrors.emit("Connect the node to remove this channel.")
                        return@launch
                    }
                }
                // The assignment is deleted only after the node step succeeds; a channel with no
                // assignment goes straight to local deletion.
                channelAssignmentRepository.delete(assignment.id)
            }
            val channelId = snapshot.conversation.id
            // Messages and the network link go first, so the channel row is orphaned by the time
            // the sweep runs.
            messageRepository.deleteForChannel(channelId)
            networkChannelRepository.delete(channelId)
            channelRepository.deleteOrphans()
            pendingChatNavigation.requestNetworkHome(snapshot.conversation.networkId)
        }
    }

    private suspend fun dispatchContactAction(
        contact: Contact,
        purpose: ContactRoutePurpose,
        onSingle: suspend (ContactRouteCandidate) -> Unit,
        onPicker: () -> Unit
    ) {
        // A single slot snapshot feeds both route resolution and reply-route selection, so the two
        // see the same set of nodes.
        val slots = nodeManager.slots.value
        val presences = contactRepository.getPresences(contact.id)
        when (val resolution = resolveContactRoute(contact, presences, slots)) {
            is ContactRouteResolution.Picker -> {
                // For DMs a reply route, when one is found, is used instead of asking the user.
                val preferred = if (purpose == ContactRoutePurpose.DM)
                    replyRouteFor(contact, resolution.candidates, slots) else null
                if (preferred != null) onSingle(preferred) else {
                    // onPicker runs before the prompt is emitted, so the caller can update its
                    // state before the picker shows.
                    onPicker()
                    _routePromptRequired.emit(
                        ContactRoutePrompt(contact.id, purpose, resolution.candidates)
                    )
                }
            }
            is ContactRouteResolution.ConnectRequired -> {
                // The action is kept as for the picker, so it can go out once the node connects.
                onPicker()
                _connectPromptRequired.emit(
                    ConnectPrompt(contact.id, purpose, resolution.candidate)
                )
            }
            is ContactRouteResolution.Single -> onSingle(resolution.route)
            ContactRouteResolution.None -> {
                // If shortName is null or empty, for example "", the hex user id is used in the
                // log.
                val hint = contact.shortName?.takeIf { it.isNotEmpty() } ?: contact.hexUserId
                logTraceroute(null, "no viable route to $hint (no connected node has presence)")
            }
        }
    }

    /**
     * Resolve a DM contact's known reply route to a candidate referencing a connection
     * that is currently open, or null. "Known reply route" = the network of the device that
     * received the contact's most recent incoming DM.
     */
    private fun replyRouteFor(
        contact: Contact,
        candidates: List<ContactRouteCandidate>,
        slots: List<ConnectionSlot>,
    ): ContactRouteCandidate? {
        // Only incoming DMs from this contact count; the latest by timestamp wins, and none gives
        // null.
        val incoming = messages.value
            .filter { !it.isOutgoing && it.dmContactId == contact.id }
            .maxByOrNull { it.timestampMs }
            ?: return null
        // A slot with no node, or a node with no network id, ends the lookup with null.
        val slot = slots.firstOrNull { it.node?.id == incoming.nodeId } ?: return null
        val networkId = slot.node?.networkId ?: return null
        // The first connected candidate on that network is returned; a disconnected one on the
        // same network is skipped.
        return candidates.firstOrNull { it.networkId == networkId && it.isConnected }
    }

    /** The user picked a network + device for the pending contact action. */
    fun confirmContactRoute(networkId: String, nodeId: String) {
        viewModelScope.launch {
            // Clearing the action before the suspending lookups means a repeated confirm finds
            // nothing and sends nothing twice.
            val action = _pendingContactAction.value ?: return@launch
            _pendingContactAction.value = null
            // An unknown contact drops the action silently, because it was already cleared.
            val contact = contactRepository.getById(action.contactId) ?: return@launch
            // Matches against the current snapshot of slots by node id, so a node absent from
            // every slot counts as not connected.
            val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
            if (slot == null || !slot.isConnected) {
                // A missing slot still yields a prompt, with a blank network name and the label
                // "device".
                val node = slot?.node
                val purpose = when (action) {
                    is PendingContactAction.SendDm -> ContactRoutePurpose.DM
                    is PendingContactAction.SendTraceroute -> ContactRoutePurpose.TRACEROUTE
                    is PendingContactAction.SendPing -> ContactRoutePurpose.PING
                }
                _connectPromptRequired.emit(
                    ConnectPrompt(
                        contactId = contact.id,
                        purpose = purpose,
                        candidate = ContactRouteCandidate(
                            networkId = networkId,
                            networkName = node?.network?.name ?: "",
                            nodeId = nodeId,
                            nodeLabel = node?.pickerLabel ?: "device",
                            isConnected = false,
                        ),
                    )
                )
                // Nothing is sent now: the action is kept, and goes out once connectRoute has
                // connected the node.
                _pendingContactAction.value = action
                return@launch
            }
            // Traceroute and ping always use channel index 0, and the confirmed network is passed
            // along as the route to remember.
            when (action) {
                is PendingContactAction.SendDm ->
                    performDmSend(
                        contact, networkId, nodeId, action.body, action.replyToId, action.hopLimit,
                    )
                is PendingContactAction.SendTraceroute ->
                    performTracerouteSend(contact, nodeId, channelIndex = 0, rememberNetworkId = networkId, hopLimit = action.hopLimit)
                is PendingContactAction.SendPing ->
                    performPingSend(contact, nodeId, channelIndex = 0, rememberNetworkId = networkId)
            }
        }
    }

    // Introduces us to the contact if new, sends the DM over the device's protocol
    // (APRS, or Meshtastic and/or MeshCore), then remembers the route used.
    suspend fun performDmSend(
        contact: Contact,
        networkId: String,
        nodeId: String,
        text: String,
        replyToId: String?,
        hopLimit: Int?,
        aprsPath: AprsPath? = null,
    ) {
        // With no protocol for the node, there is no introduction, no send and no remembered
        // route.
        val protocol = nodeManager.getProtocol(nodeId) ?: return
        introduceIfNew(contact, networkId, nodeId, protocol)
        // The branch follows the contact's protocol, not the device's.
        if (contact.protocol == NodeProtocol.APRS) {
            // Digipeaters are looked up only when no path was typed; otherwise the typed path
            // replaces the sticky path.
            val digipeaters = if (aprsPath != null) null else aprsDmDigipeaters(contact.id)
            protocol.aprs?.sendDirectMessage(
                toCallsign = contact.hexUserId,
                text = text,
                path = aprsPath ?: stickyAprsPath.value,
                replyToId = replyToId,
                routeVia = digipeaters,
                wasTypedPath = aprsPath != null,
            )
        } else {
            // Without our own contact id for this node, the mesh send stops before the route is
            // remembered.
            val myContactId = getMyContactId(nodeId) ?: return
            // The hex user id doubles as the numeric node id, e.g. "1a" becomes 26; unparseable
            // text becomes 0.
            protocol.meshtastic?.sendDirectMessage(
                contact.hexUserId, contact.hexUserId.toLongOrNull(16) ?: 0L,
                text, myContactId, replyToId, hopLimit = hopLimit,
            )
            val publicKey = contact.publicKey
            // MeshCore also sends when the device offers it and the contact has a public key, so
            // one DM can go out twice.
            if (protocol.meshcore != null && publicKey != null) {
                protocol.meshcore.sendDirectMessage(
                    publicKey, contact.hexUserId, text, myContactId, replyToId,
                )
            }
        }
        // Reached only when no early return fired.
        contactRepository.rememberDmRoute(contact.id, networkId, nodeId)
    }

    // Adds the contact to the node's protocols and records its presence on the network,
    // unless it is already known there.
    private suspend fun introduceIfNew(
        contact: Contact,
        networkId: String,
        nodeId: String,
        protocol: ConnectedProtocol,
    ) {
        // If this contact already has a presence on this network, the call ends here, with no
        // protocol work and no upsert.
        if (contactRepository.getPresence(contact.id, networkId) != null) return
        try {
            val existing = contactRepository.getByHex(contact.hexUserId)
            // A non-null result is the stored contact that already holds this user id under a
            // different key.
            val conflict = ContactKeyChange.conflicting(contact, existing)
            if (conflict != null) {
                // This user id is already held by another contact with a different key,
                // so it is not added to the node's protocols.
                debugLog.log(
                    nodeId,
                    "",
                    DebugLogEntry.Direction.EVENT,
                    "Introduce contact skipped: ${contact.hexUserId} already held under " +
                        "${conflict.id} with another key",
                )
            } else {
                // Either protocol, both or neither may be connected, and each non-null one
                // receives the contact.
                protocol.meshtastic?.addContactToNode(contact)
                protocol.meshcore?.addContactToNode(contact)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being logged and going
            // on to the upsert.
            throw e
        } catch (e: Exception) {
            // Other failures are only logged, so execution continues to the save below.
            debugLog.log(nodeId, "", DebugLogEntry.Direction.EVENT, "Introduce contact failed: ${e.message}")
        }
        // The stored copy is preferred over the passed contact, so its saved fields are kept; the
        // presence is saved even after a key conflict or a failure.
        val held = contactRepository.getById(contact.id)
        contactRepository.upsert(held ?: contact, ContactNetworkPresence(contact.id, networkId, nodeId))
    }

    /**
     * Resends an outgoing message over the channel or direct-message route that carries it,
     * using a boosted coding rate when no repeater has relayed the message yet.
     */
    fun resendMessage(messageId: String) {
        // Re-reads the set and retries compareAndSet until no other writer has changed it in
        // between, so concurrent boosts of different messages do not overwrite each other. Because
        // op can run more than once, it must only compute a new set from its argument.
        fun casBoost(op: (Set<String>) -> Set<String>) {
            var cur: Set<String>; do { cur = _boostedMessageIds.value } while (!_boostedMessageIds.compareAndSet(cur, op(cur)))
        }
        viewModelScope.launch {
            try {
                // Works on the current snapshot of messages. An unknown id or an incoming message
                // ends the resend without sending anything.
                val msg = messages.value.find { it.id == messageId } ?: return@launch
                if (!msg.isOutgoing) return@launch
                // Messages that were neither repeated nor delivered are sent as retries.
                val isRetry = msg.sendState != SendState.REPEATED &&
                    msg.sendState != SendState.DELIVERED
                // Only messages no repeater has relayed get a boosted resend.
                val noRelaysYet = msg.relays.isEmpty()

                if (channelId != null) {
                    // A missing channel, slot assignment, node protocol or own contact id aborts
                    // before any protocol sends, so nothing is partially resent.
                    val ch = channel.value ?: return@launch
                    val assignment = ch.assignment ?: return@launch
                    val nodeId = assignment.nodeId
                    val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                    val senderContactId = getMyContactId(nodeId) ?: return@launch

                    val meshtastic = protocol.meshtastic
                    // This one lambda serves as both the boosted send and the plain send, so both
                    // paths call resendTextMessage with identical arguments.
                    val send: suspend () -> Unit = { resendTextMessage(meshtastic, assignment, msg, senderContactId, isRetry) }
                    // Only Meshtastic sends are boosted.
                    if (noRelaysYet && meshtastic != null) {
                        meshtastic.resendWithBoostedCodingRate(
                            onBoosted = { casBoost { it + messageId } },
                            onRestored = { casBoost { it - messageId } },
                            send = send,
                            fallbackSend = send,
                        )
                    } else {
                        // Runs when the message already has relays or the node has no Meshtastic
                        // protocol. It leaves _boostedMessageIds unchanged.
                        send()
                    }
                    // MeshCore sends are never boosted.
                    protocol.meshcore?.sendChannelMessage(
                        assignment.slotIndex, msg.body, senderContactId, msg.replyToId,
                    )
                    // Uses the sticky path and no-gate setting as they are at resend time, not the
                    // values the message was first sent with.
                    protocol.aprs?.resendChannel(
                        msg.id,
                        assignment.slotIndex,
                        msg.body,
                        stickyAprsPath.value,
                        msg.replyToId,
                        aprsChannelNoGate.value,
                    )
                } else if (dmContactId != null) {
                    // For an unknown contact, the launch ends quietly.
                    val contact = contactRepository.getById(dmContactId) ?: return@launch
                    if (contact.protocol == NodeProtocol.APRS) {
                        val presences = contactRepository.getPresences(dmContactId)
                        // Only an unambiguous single route is used. Any other resolution result
                        // cancels the resend.
                        val route = (resolveContactRoute(contact, presences, nodeManager.slots.value) as? ContactRouteResolution.Single)?.route
                            ?: return@launch
                        val aprs = nodeManager.getProtocol(route.nodeId)?.aprs ?: return@launch
                        aprs.resend(msg.id, contact.hexUserId, msg.body, stickyAprsPath.value)
                    } else {
                        val slots = nodeManager.slots.value
                        val presences = contactRepository.getPresences(dmContactId)
                        val route = (resolveContactRoute(contact, presences, slots) as? ContactRouteResolution.Single)?.route
                            ?: return@launch
                        val nodeId = route.nodeId
                        val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                        val senderContactId = getMyContactId(nodeId) ?: return@launch
                        val destId = contact.hexUserId
                        // Parses the hex user id as base 16, for example "1a2b" gives 6699. A
                        // value that is not valid hex becomes 0.
                        val destNodeId = destId.toLongOrNull(16) ?: 0L
                        val meshtastic = protocol.meshtastic
                        val send: suspend () -> Unit = { resendDirectMessage(meshtastic, destId, destNodeId, msg, senderContactId, isRetry) }
                        if (noRelaysYet && meshtastic != null) {
                            meshtastic.resendWithBoostedCodingRate(
                                onBoosted = { casBoost { it + messageId } },
                                onRestored = { casBoost { it - messageId } },
                                send = send,
                                fallbackSend = send,
                            )
                        } else {
                            send()
                        }
                        val destPublicKey = contact.publicKey
                        // MeshCore direct messages need the contact's public key. Without one,
                        // only the Meshtastic path runs for this contact.
                        if (protocol.meshcore != null && destPublicKey != null) {
                            protocol.meshcore.sendDirectMessage(
                                destPublicKey,
                                contact.hexUserId,
                                msg.body,
                                senderContactId,
                                msg.replyToId,
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Clear the boost, rethrow.
                casBoost { it - messageId }
                // Rethrowing lets the coroutine finish as cancelled instead of swallowing the
                // cancellation. The id has already been removed from the set, so the bubble does
                // not stay boosted.
                throw e
            } catch (e: Exception) {
                // Non-cancellation failures shouldn't strand a bubble in "boosted".
                casBoost { it - messageId }
            }
        }
    }

    /**
     * Builds the key-conflict card from a KEY_CONFLICT notice: the DM recipient
     * and the contact that conflicts with it among those sharing its hex user id.
     * Null = no card: another notice kind, no DM contact, a missing recipient,
     * or no conflicting contact.
     */
    suspend fun keyConflictChoice(notice: ChatItem.DeliveryNotice): KeyConflictChoice? {
        if (notice.kind != DeliveryEventKind.KEY_CONFLICT) return null
        val recipient = contactRepository.getById(dmContactId ?: return null) ?: return null
        val conflicting = ContactKeyChange.conflicting(
            recipient, contactRepository.getByHex(recipient.hexUserId),
        ) ?: return null
        // Read once, so both options' relative times share the same reference instant.
        val now = currentTimeMs()
        // Options always list the recipient first and the conflicting contact second.
        return KeyConflictChoice(
            notice.messageId,
            recipient.displayName,
            listOf(recipient, conflicting).map { candidate ->
                val preview = PublicKeyDisplay.preview(candidate.publicKey, candidate.protocol)
                    ?: "?"
                // A lastSeenMs of zero or below means the contact was never heard. For example,
                // lastSeenMs = 0 gives "never heard".
                val heard = if (candidate.lastSeenMs > 0) {
                    "heard ${relativeTime(candidate.lastSeenMs, now)}"
                } else {
                    "never heard"
                }
                // The option pairs the contact id to act on with its label: name, key preview ("?"
                // when no preview exists) and last-heard text.
                KeyConflictChoice.Option(
                    candidate.id,
                    "${candidate.displayName} · $preview · $heard",
                )
            },
        )
    }

    /**
     * Sets the message the composer replies to; null clears it.
     */
    fun setReplyTarget(message: Message?) {
        _replyTarget.value = message
    }

    /**
     * Applies the owner's decision on a key conflict: adds [contactId] to the
     * node that carried [messageId], then resends that message. Failures are
     * written to the debug log.
     */
    fun useKeyAndResend(messageId: String, contactId: String) {
        viewModelScope.launch {
            try {
                val message = messageRepository.getById(messageId) ?: return@launch
                val contact = contactRepository.getById(contactId) ?: return@launch
                // A node with no protocol, or a protocol with no meshtastic handle, ends the
                // attempt silently with nothing logged.
                val meshtastic = nodeManager.getProtocol(message.nodeId)?.meshtastic
                    ?: return@launch
                // A false result stops here, without a resend and without a debug log entry.
                if (!meshtastic.addContactToNode(contact)) return@launch
                // Resend only once the node has taken the chosen contact.
                resendMessage(messageId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being logged
                // as a failed key choice.
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    "", "", DebugLogEntry.Direction.EVENT,
                    "Key choice failed: ${e.message}",
                )
            }
        }
    }

    /**
     * Returns at once; the outcome shows only in the debug log or the APRS error flow.
     */
    fun sendReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                // Resolve the destination node: the channel's assignment, or the
                // resolved route for a DM. With no DM contact at all, fall back to
                // any connected node.
                val nodeId = (if (channelId != null) channel.value?.assignment?.nodeId
                else {
                    val contact = dmContact.value
                    // With no contact, the first connected slot's node is used; if no slot is
                    // connected this is null and the reaction is logged as dropped.
                    if (contact == null) nodeManager.slots.value.firstOrNull { it.isConnected }?.node?.id
                    else {
                        val connectedSlots = nodeManager.slots.value
                        val presences = contactRepository.getPresences(contact.id)
                        // Picker takes the first connected candidate; ConnectRequired and None
                        // give null, so the reaction is dropped rather than starting a connection.
                        when (val resolution = resolveContactRoute(contact, presences, connectedSlots)) {
                            is ContactRouteResolution.Single -> resolution.route.nodeId
                            is ContactRouteResolution.Picker -> resolution.candidates.firstOrNull { it.isConnected }?.nodeId
                            is ContactRouteResolution.ConnectRequired -> null
                            ContactRouteResolution.None -> null
                        }
                    }
                }) ?: run {
                    logReactionFailure(null, messageId, emoji, "no viable route to recipient")
                    // Ends only this coroutine; the caller is never told.
                    return@launch
                }
                val protocol = nodeManager.getProtocol(nodeId) ?: run {
                    logReactionFailure(nodeId, messageId, emoji, "no protocol for node")
                    return@launch
                }
                val myContactId = getMyContactId(nodeId) ?: run {
                    logReactionFailure(nodeId, messageId, emoji, "my contact id unknown")
                    return@launch
                }

                // Falls back to slot 0 when there is no channel assignment, as in a direct
                // message.
                val slotIdx = channel.value?.assignment?.slotIndex ?: 0
                val node = nodeManager.slots.value
                    .firstOrNull { it.node?.id == nodeId }?.node
                // Logged before sending, so an outgoing entry appears even if a send then fails;
                // takeLast(20) keeps the id short, and ids under 20 characters stay whole.
                debugLog.log(
                    nodeId, node?.shortName ?: "",
                    DebugLogEntry.Direction.OUT,
                    "reaction $emoji → ${messageId.takeLast(20)}"
                )
                // The protocol checks are independent, so a protocol object with several handlers
                // sends the reaction through each of them.
                if (protocol.meshtastic != null) {
                    protocol.meshtastic.sendReaction(
                        replyId = messageId,
                        emoji = emoji,
                        fromId = myContactId,
                        slotIndex = slotIdx
                    )
                }
                if (protocol.meshcore != null) {
                    protocol.meshcore.sendReaction(
                        messageId = messageId,
                        emoji = emoji,
                        fromContactId = myContactId,
                    )
                }
                // Only the APRS send returns a Result here; on failure it is both logged and shown
                // to the user.
                protocol.aprs?.sendReaction(messageId, emoji)?.onFailure { err ->
                    logReactionFailure(
                        nodeId = nodeId,
                        messageId = messageId,
                        emoji = emoji,
                        reason = err.message ?: "not sent",
                    )
                    _aprsActionErrors.tryEmit(err.message ?: "Reaction not sent")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancellation of the scope ends the coroutine normally and is not
                // logged as a dropped reaction.
                throw e
            } catch (e: Exception) {
                // The resolved node id is out of scope here, so the entry is filed under the
                // "(reaction)" label.
                logReactionFailure(
                    nodeId = null,
                    messageId = messageId,
                    emoji = emoji,
                    reason = "exception: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }

    private fun logReactionFailure(
        nodeId: String?,
        messageId: String,
        emoji: String,
        reason: String,
    ) {
        // The short name is left blank when nodeId is null or no slot holds that node.
        val node = nodeId?.let { id ->
            nodeManager.slots.value.firstOrNull { it.node?.id == id }?.node
        }
        debugLog.log(
            nodeId ?: "(reaction)",
            node?.shortName ?: "",
            DebugLogEntry.Direction.OUT,
            "reaction $emoji → ${messageId.takeLast(20)} dropped: $reason"
        )
    }

    fun sendAdvert() = broadcastAdvert(localOnly = false)

    fun sendLocalAdvert() = broadcastAdvert(localOnly = true)

    /**
     * Sends through every protocol the node has, so more than one may send. The node must come
     * from the channel's assignment and also sit in a slot.
     */
    private fun broadcastAdvert(localOnly: Boolean) {
        if (channelId == null) return
        viewModelScope.launch {
            try {
                // If any lookup comes back null, the coroutine returns without sending or
                // reporting.
                val slot = channel.value ?: return@launch
                val assignment = slot.assignment ?: return@launch
                val nodeId = assignment.nodeId
                val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                val connection = nodeManager.slots.value
                    .firstOrNull { it.node?.id == nodeId } ?: return@launch
                val node = connection.node ?: return@launch
                // Passes 0 as the last argument for local sends and null otherwise.
                protocol.meshtastic?.broadcastNodeInfo(
                    node.shortName,
                    node.longName,
                    assignment.slotIndex,
                    if (localOnly) 0 else null
                )
                protocol.meshcore?.broadcastAdvert(node.shortName, !localOnly)
                protocol.aprs?.sendStatus(localOnly)
                    ?.onFailure { _aprsActionErrors.tryEmit(it.message ?: "Not sent") }
            } catch (e: CancellationException) {
                // Rethrown so cancellation proceeds normally; any other exception is ignored.
                throw e
            } catch (_: Exception) { }
        }
    }

    /**
     * Marks all messages in [messageIds] as read in the repository and clears the
     * new-messages flag once no other message is left unread.
     *
     * Ids with an entry in [duplicateRuns] are expanded to include that whole run.
     */
    fun markVisible(messageIds: List<String>) {
        // For example, ids ["a"] with duplicateRuns {"a": ["b","c"]} become ["a","b","c"]; ids are
        // not deduplicated.
        val expanded = if (duplicateRuns.isNotEmpty()) {
            messageIds + messageIds.flatMap { duplicateRuns[it] ?: emptyList() }
        } else {
            messageIds
        }
        // Runs on readMarkScope so the write still completes after the view model is cleared.
        readMarkScope.launch {
            try {
                messageRepository.markReadBatch(expanded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                debugLog.log("", "", DebugLogEntry.Direction.EVENT, "markReadBatch failed: ${e.message}")
            }
        }
        viewModelScope.launch {
            // This snapshot may predate the repository write, so ids in markedSet count as read.
            val messages = messages.value
            // Counts incoming messages only; with 7 incoming and 3 outgoing the result is 7.
            lastSeenCount = messages.count { !it.isOutgoing }
            val markedSet = expanded.toSet()
            val hasUnread = messages.any { msg ->
                !msg.isRead && !markedSet.contains(msg.id)
            }
            if (!hasUnread) _hasNewMessages.value = false
        }
    }

    /**
     * Sends one position via the node behind the current channel, else the connected node
     * the DM contact was last heard on, else the first connected node.
     *
     * On a node with APRS the position goes out through APRS. Otherwise the flood variant
     * falls back to [NodeManager.floodPosition] and the local variant does nothing.
     */
    fun sendFloodPosition() = sendPosition(localOnly = false)

    fun sendLocalPosition() = sendPosition(localOnly = true)

    private fun sendPosition(localOnly: Boolean) {
        viewModelScope.launch {
            try {
                val slot = channel.value
                val dm = dmContact.value
                val connected = nodeManager.slots.value
                // The channel's node is used even if it is disconnected. The DM node is used only
                // when it is connected, and after that the first connected slot.
                val nodeId = slot?.assignment?.nodeId
                    ?: dm?.lastDmNodeId?.takeIf { id ->
                        connected.any { it.node?.id == id && it.isConnected }
                    }
                    ?: connected.firstOrNull { it.isConnected }?.node?.id
                    ?: return@launch
                // A missing protocol is treated like a node without APRS.
                val aprs = nodeManager.getProtocol(nodeId)?.aprs
                if (aprs != null) {
                    aprs.sendPosition(localOnly)
                        .onFailure { _aprsActionErrors.tryEmit(it.message ?: "Not sent") }
                } else if (!localOnly) {
                    // No APRS on this node: only the flood variant has a fallback.
                    nodeManager.floodPosition(nodeId)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation proceeds normally; any other exception is ignored.
                throw e
            } catch (_: Exception) { }
        }
    }

    // ---- Public actions ----

    fun sendTraceroute(toContactId: String, hopLimit: Int? = null) {
        viewModelScope.launch {
            val contact = contactRepository.getById(toContactId)
            if (contact == null) {
                logTraceroute(null, "no contact row for $toContactId")
                return@launch
            }
            if (channelId != null) {
                val slot = channel.value
                val assignment = slot?.assignment
                // Without a slot assignment there is no node or slot index to send on, so the
                // request is logged and dropped rather than queued.
                if (assignment == null) {
                    logTraceroute(null, "channel slot not loaded yet")
                    return@launch
                }
                performTracerouteSend(
                    contact = contact,
                    nodeId = assignment.nodeId,
                    channelIndex = assignment.slotIndex,
                    rememberNetworkId = null,
                    hopLimit = hopLimit,
                )
            } else if (dmContactId != null) {
                // Direct sends use no node, channel index 0 and the given meshSig as the
                // remembered network id; when an initial sync is needed, the request is stored in
                // _pendingContactAction instead.
                dispatchContactAction(
                    contact = contact,
                    purpose = ContactRoutePurpose.TRACEROUTE,
                    onSingle = { candidate -> sendTracerouteTo(contact, hopLimit, candidate) },
                    onPicker = { _pendingContactAction.value = PendingContactAction.SendTraceroute(toContactId, hopLimit) },
                )
            } else {
                logTraceroute(null, "no channel and no DM context")
            }
        }
    }

    internal suspend fun performTracerouteSend(
        contact: Contact,
        nodeId: String,
        channelIndex: Int,
        rememberNetworkId: String?,
        hopLimit: Int?,
    ) {
        val protocol = nodeManager.getProtocol(nodeId)
        // With no protocol, nothing is recorded or sent.
        if (protocol == null) {
            logTraceroute(nodeId, "node $nodeId has no protocol bound")
            return
        }

        // For example "!a1b2" becomes "a1b2" and parses in base 16 to 41394; a non-hex id aborts
        // before any placeholder exists.
        val hexId = contact.hexUserId.removePrefix("!")
        val longHexId = hexId.toLongOrNull(16)
        if (longHexId == null) {
            logTraceroute(nodeId, "contact hex $hexId not parseable")
            return
        }

        val initiatedAtMs = currentTimeMs()
        val placeholder = ChatItem.Traceroute(
            id = "outbound-traceroute:${contact.id}:$initiatedAtMs",
            timestampMs = initiatedAtMs,
            fromContactId = null,
            toContactId = contact.id,
            routeHops = emptyList(),
            status = TracerouteStatus.PENDING,
        )
        // The placeholder is stored before sending, so it stays in the list as PENDING even if the
        // send throws.
        pendingOutboundByContact[contact.id] = placeholder.id
        mutableTracerouteItems.add(placeholder)
        _tracerouteItems.value = mutableTracerouteItems.toList()

        // A null or empty short name falls back to the hex id.
        val name = contact.shortName?.takeIf { it.isNotEmpty() } ?: hexId
        logTraceroute(nodeId, "→ $name (slot $channelIndex)")
        // peekWired turns true only after a send call returns normally, and meshcorePeekId stays
        // null when only the meshtastic branch runs.
        var peekWired = false
        var meshcorePeekId: String? = null
        try {
            val meshtastic = protocol.meshtastic
            if (meshtastic != null) {
                meshtastic.sendTraceroute(
                    contactHex = hexId,
                    longHex = longHexId,
                    channelIndex = channelIndex,
                    hopLimit = hopLimit,
                )
                peekWired = true
            }

            // Each handle is checked on its own, so a protocol exposing both sends twice.
            val meshcore = protocol.meshcore
            if (meshcore != null) {
                // The caller's network id wins over the node lookup; if neither yields one,
                // presence is null and both paths are empty.
                val networkId = rememberNetworkId ?: nodeManager.networkIdForNode(nodeId)
                val presence = networkId?.let { contactRepository.getPresence(contact.id, it) }
                val outbound = presence?.outboundPath.orEmpty()
                val inbound  = presence?.inboundPath.orEmpty()
                val allContacts = contactRepository.getAll()
                val plan = defaultTracePlanFor(contact, outbound, inbound, allContacts)
                meshcorePeekId = if (plan != null) {
                    meshcore.sendTraceVia(
                        contact.id,
                        plan.wireBytes(),
                        plan.outLegLen,
                        PathTestMeta(
                            candidateOutbound = normalizeOutboundPath(outbound, contact),
                            targetHex      = plan.targetHex,
                            returnLeg = plan.returnLeg,
                        ).toJson(),
                        plan.pathSz,
                    )
                } else {
                    // No usable plan: send an empty trace tag with the default options.
                    meshcore.sendTraceVia(contact.id, ByteArray(0))
                }
                peekWired = true
            }

            // Only a network id handed in by the caller is remembered as the DM route.
            if (rememberNetworkId != null) {
                contactRepository.rememberDmRoute(contact.id, rememberNetworkId, nodeId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After logging, execution continues to the peek step, with peekWired reflecting only
            // sends that finished before the throw.
            logTraceroute(nodeId, "send threw: ${e.message ?: e::class.simpleName}")
        }

        if (peekWired) {
            // Receives the id returned by sendTraceVia, or null when no meshcore send completed.
            traceroutePeekStore.begin(contact, meshcorePeekId)
        }

        viewModelScope.launch {
            // Marks the placeholder timed out if no reply completes it in time.
            expirePendingTraceroute(this@ChatViewModel, contact)
        }
    }

    /**
     * Send a ping to the contact [toContactId]. In a channel the ping goes out
     * through the channel's slot; in a DM the route is picked by
     * [dispatchContactAction], which may instead queue a confirmation.
     */
    fun sendPing(toContactId: String) {
        viewModelScope.launch {
            // A missing contact row ends the ping with only a debug log entry, and no pending item
            // is shown.
            val contact = contactRepository.getById(toContactId) ?: run {
                logTraceroute(nodeId = null, summary = "no contact row for $toContactId (ping)")
                return@launch
            }
            // Channel context wins over DM context; the DM path runs only when there is no channel
            // id.
            if (channelId == null) {
                if (dmContactId == null) {
                    logTraceroute(nodeId = null, summary = "no channel and no DM context (ping)")
                    return@launch
                }
                // In a DM the route is left to dispatchContactAction: onSingle sends at once,
                // while onPicker only stores a SendPing action in _pendingContactAction for the
                // user to accept.
                dispatchContactAction(
                    contact = contact,
                    purpose = ContactRoutePurpose.PING,
                    onSingle = { candidate -> sendPingTo(contact, candidate) },
                    onPicker = { _pendingContactAction.value = PendingContactAction.SendPing(toContactId) },
                )
                return@launch
            }
            // If the channel slot has not loaded yet, the ping is dropped with a log entry and not
            // retried.
            val assignment = channel.value?.assignment ?: run {
                logTraceroute(nodeId = null, summary = "channel slot not loaded yet (ping)")
                return@launch
            }
            // rememberNetworkId is null here, so a channel ping never records a DM route.
            performPingSend(
                contact = contact,
                nodeId = assignment.nodeId,
                channelIndex = assignment.slotIndex,
                rememberNetworkId = null,
            )
        }
    }

    /**
     * Sends a ping to [contact] through the Meshtastic protocol of [nodeId] on
     * [channelIndex], adds a pending [ChatItem.Ping] and, when [rememberNetworkId]
     * is set, remembers the DM route.
     */
    @Suppress("LabeledExpression")
    internal suspend fun performPingSend(
        contact: Contact,
        nodeId: String,
        channelIndex: Int,
        rememberNetworkId: String?,
    ) {
        // Each failed lookup logs and returns before anything is added to the ping list, so no
        // pending item appears without a send attempt.
        val protocol = nodeManager.getProtocol(nodeId) ?: run {
            logTraceroute(nodeId, "node $nodeId has no protocol bound (ping)")
            return
        }
        val meshtastic = protocol.meshtastic ?: run {
            logTraceroute(nodeId, "node $nodeId is not Meshtastic (ping)")
            return
        }
        // An optional leading '!' is stripped before the hex parse; "!a1b2c3d4" becomes a1b2c3d4,
        // giving destination 2712847316. Non-hex text yields null and ends the send.
        val hex = contact.hexUserId.removePrefix("!")
        val destination = hex.toLongOrNull(16) ?: run {
            logTraceroute(nodeId, "contact hex $hex not parseable (ping)")
            return
        }

        val now = currentTimeMs()
        // A second ping to the same contact overwrites its pendingPingsByContact entry, while both
        // items stay in mutablePingItems.
        val pendingPingId = "outbound-ping:${contact.id}:$now"
        val pending = ChatItem.Ping(
            id = pendingPingId,
            timestampMs = now,
            fromContactId = null,
            toContactId = contact.id,
            status = TracerouteStatus.PENDING,
        )
        // The map entry, list append and publish all happen before sending, so the pending item
        // appears even if the send then throws.
        pendingPingsByContact[contact.id] = pendingPingId
        mutablePingItems.add(pending)
        _pingItems.value = mutablePingItems.toList()

        // Falls back to the hex id when the short name is null or empty.
        val remoteLabel = contact.shortName?.takeIf { it.isNotEmpty() } ?: hex
        logTraceroute(nodeId, "ping → $remoteLabel (slot $channelIndex)")
        try {
            meshtastic.sendPing(
                toContactId = contact.id,
                destination = destination,
                channelIndex = channelIndex,
            )
            // The DM route is remembered only after sendPing returns without throwing.
            rememberNetworkId?.let {
                contactRepository.rememberDmRoute(contact.id, it, nodeId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logTraceroute(nodeId, "ping send threw: ${e.message ?: e::class.simpleName}")
        }
        // Runs after every send attempt, failed or not.
        viewModelScope.launch {
            // Started as its own coroutine, so performPingSend returns without waiting for the
            // follow-up.
            expirePendingPing(this@ChatViewModel, contact)
        }
    }

    /**
     * Null when no slot holds the node or its short name is empty; the result becomes sendFromName
     * and feeds the channel ping filter.
     */
    private fun nodeLabelOf(nodeId: String): String? =
        nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }?.node?.shortName
            ?.takeIf { it.isNotEmpty() }

    /**
     * A null or unknown node id falls back to the "(traceroute)" id and an empty name; every
     * summary gets the "traceroute: " prefix.
     */
    private fun logTraceroute(nodeId: String?, summary: String) {
        val node = nodeId?.let { id -> nodeManager.slots.value.firstOrNull { it.node?.id == id }?.node }
        debugLog.log(
            nodeId = nodeId ?: "(traceroute)",
            nodeShortName = node?.shortName ?: "",
            direction = DebugLogEntry.Direction.OUT,
            summary = "traceroute: $summary",
        )
    }

    /**
     * Clears the "new messages" flag, records the current number of incoming
     * messages in [lastSeenCount] and, in a channel, marks the channel read.
     */
    fun scrolledToBottom() {
        _hasNewMessages.value = false
        // Reads the StateFlow's current value, which is still the empty initial list if messages
        // has never been collected.
        lastSeenCount = messages.value.count { !it.isOutgoing }
        // Marked on the shared readMarkScope, not on viewModelScope.
        channelId?.let { id ->
            readMarkScope.launch {
                // readMarkScope is not tied to this view model, so the mark still runs if the
                // screen is cleared right after scrolling; failures other than cancellation go to
                // the debug log.
                try {
                    messageRepository.markChannelRead(id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    debugLog.log(
                        nodeId = "",
                        nodeShortName = "",
                        direction = DebugLogEntry.Direction.EVENT,
                        summary = "markChannelRead failed: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Moves the display cutoff to three hours before the latest item older
     * than the current cutoff, or three hours before the cutoff itself when
     * there is no such item.
     */
    fun loadOlderMessages() {
        // Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
        val window = 3 * 60 * 60 * 1000L
        val current = _displayCutoffMs.value
        // With the starting cutoff of 0, no listed item lies below it, so latestBeforeCutoff is 0
        // and the new cutoff becomes 0 − 10,800,000 = −10,800,000.
        val latestBeforeCutoff = _allChatItems.value
            .lastOrNull { it.timestampMs < current }
            ?.timestampMs
            ?: current
        // latestBeforeCutoff is either below current or equal to it, so the new cutoff always
        // lands at least one window below the old one.
        val step = minOf(current, latestBeforeCutoff) - window
        _displayCutoffMs.value = step
    }

    /**
     * Searches only messages already held by the StateFlow; returns null for any other id,
     * including ping ids.
     */
    fun replyMessage(id: String): Message? =
        messages.value.firstOrNull { it.id == id }

    /**
     * Resolves the prefix mention [hex] in the message [messageId] on
     * [Dispatchers.Default].
     */
    suspend fun resolvePrefixMention(
        messageId: String,
        hex: String,
    ): PrefixMentionTarget = withContext(Dispatchers.Default) {
        // The lookup runs on Dispatchers.Default rather than on the caller's dispatcher.
        resolvePrefixMentionTarget(
            messageId = messageId,
            hex = hex,
        )
    }

    // Builds the path corpus from the stored MeshCore paths of a network; falls back to
    // the empty corpus when there is no network or the paths can't be loaded.
    internal suspend fun meshCorePathCorpus(networkId: String?): MeshCorePathCorpus {
        if (networkId == null) return MeshCorePathCorpus.EMPTY
        return try {
            // Only the first emission of the flow is taken, so this is a one-shot read rather than
            // a subscription.
            val paths = messageRepository.observeMeshCorePathsForNetwork(networkId, 1000).first()
            buildMeshCorePathCorpus(paths.map { it.hops })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // treated as a load failure.
            throw e
        } catch (e: Exception) {
            // Any other failure yields null, which the elvis below turns into the empty corpus.
            null
        } ?: MeshCorePathCorpus.EMPTY
    }

    /**
     * Returns null when the id is not in the current message list or the body holds no parseable
     * trace.
     */
    suspend fun messageTraceMap(messageId: String): MessageTraceMap? = withContext(Dispatchers.Default) {
        val message = messages.value.firstOrNull { it.id == messageId } ?: return@withContext null
        val trace = parseMessageTrace(message.body) ?: return@withContext null
        val protocol = nodeProtocol.value
        // Protocols other than MeshCore skip the repository read entirely.
        val corpus = if (protocol != NodeProtocol.MESHCORE) {
            MeshCorePathCorpus.EMPTY
        } else {
            meshCorePathCorpus(currentNetworkId.value)
        }
        buildMessageTraceMap(
            trace,
            protocol,
            contacts.value,
            currentNetworkContactIds.value,
            relayPresenceByContactId.value,
            corpus,
        )
    }

    /**
     * Each route-back path's route string becomes parsed hops paired with its SNR, keeping the
     * record's order.
     */
    private fun buildReturnPaths(r: ActivityRecord): List<ReturnPath> =
        r.routeBackPaths.map { ReturnPath(parseRouteHops(it.route), it.rxSnr) }

    // Completes pending traceroute items from their activity records, or refreshes their
    // extra return paths. Returns whether any item changed.
    private fun reconcileTraceroutes(allRecords: List<ActivityRecord>): Boolean {
        var changed = false
        for (record in allRecords) {
            if (record.packetType != ActivityType.TRACEROUTE) continue
            val index = mutableTracerouteItems.indexOfFirst { it.id == record.id }
            if (index < 0) continue
            val traceroute = mutableTracerouteItems[index]
            // Completion needs a PENDING item plus either a round-trip time or route data. A
            // pending item whose record only has route-back data stays pending and falls through
            // to the else branch.
            if (traceroute.status == TracerouteStatus.PENDING &&
                (record.roundTripMs != null || record.routeData != null)
            ) {
                mutableTracerouteItems[index] = traceroute.copy(
                    routeHops = parseRouteHops(record.routeData),
                    routeBackHops = parseRouteHops(record.routeBackData),
                    additionalReturnPaths = buildReturnPaths(record),
                    rxSnr = record.rxSnr,
                    targetSnr = record.targetSnr,
                    roundTripMs = record.roundTripMs,
                    status = TracerouteStatus.RECEIVED,
                )
                record.fromContactId?.let { pendingOutboundByContact.remove(it) }
            } else {
                // This branch covers already received items and pending ones still lacking data.
                // An empty routeBackPaths list never clears additional paths already stored.
                if (record.routeBackPaths.isEmpty()) continue
                val paths = buildReturnPaths(record)
                // An unchanged path list is skipped so the method does not report a change for
                // identical data.
                if (paths == traceroute.additionalReturnPaths) continue
                mutableTracerouteItems[index] = traceroute.copy(additionalReturnPaths = paths)
            }
            // Reached only after one of the two writes above, so the result is true only when an
            // item was replaced.
            changed = true
        }
        return changed
    }

    /**
     * Processes a list of new activity records: buckets non-traceroute, non-ping
     * records by time proximity, tracks traceroutes and pings separately.
     */
    fun processNewActivityRecords(allRecords: List<ActivityRecord>) {
        // Sorting oldest first means bucketing and reply matching see records in time order even
        // if the caller's list is unordered.
        val newRecords = allRecords
            .filter { it.id !in processedRecordIds }
            .sortedBy { it.timestampMs }
        // With nothing new, only existing traceroute rows can change, so the traceroute flow is
        // the only one republished, and only when reconciliation reports a change.
        if (newRecords.isEmpty()) {
            if (reconcileTraceroutes(allRecords)) {
                _tracerouteItems.value = mutableTracerouteItems.toList()
            }
            return
        }
        // IDs are marked before filtering, so records with a zero or negative timestamp are also
        // marked and skipped on later calls, even though they produce no item.
        newRecords.forEach { processedRecordIds.add(it.id) }
        // Prevent unbounded growth; the oldest IDs are dropped first.
        while (processedRecordIds.size > 1_000) {
            // LinkedHashSet keeps insertion order, so first() is the earliest-added ID. A record
            // whose ID was evicted counts as new if it appears again.
            processedRecordIds.remove(processedRecordIds.first())
        }
        // Read once, so every record in this call sees the same contact map.
        val contactById = _contactByIdSnapshot.value

        // Only records with a known timestamp are turned into chat items or bucketed.
        val withTimestamp = newRecords.filter { it.timestampMs > 0L }
        // Only outbound traceroutes or directed inbound traceroutes create chat items.
        val tracerouteRecords = withTimestamp.filter {
            // An inbound traceroute not addressed to the user matches no filter here or below,
            // because the bucket filter also excludes TRACEROUTE.
            it.packetType == ActivityType.TRACEROUTE && (it.isOutgoing || it.isDirectedToUser)
        }
        // Pings in either direction are kept, with no directed-to-user check.
        val pingRecords = withTimestamp.filter { it.packetType == ActivityType.PING }
        val outboundActivityRecords = withTimestamp.filter {
            it.isOutgoing &&
                it.packetType != ActivityType.TRACEROUTE &&
                it.packetType != ActivityType.PING
        }
        // Directly-addressed inbound node info and position packets get their own items
        // instead of being bucketed.
        val directedInboundRecords = withTimestamp.filter {
            !it.isOutgoing &&
                it.isDirectedToUser &&
                (it.packetType == ActivityType.NODE_INFO || it.packetType == ActivityType.POSITION)
        }
        // A hash set lets the bucket filter below exclude directed inbound records with a
        // constant-time lookup per record.
        val directedInboundIds = directedInboundRecords.map { it.id }.toHashSet()
        // Example: an inbound POSITION not addressed to the user lands here, while one addressed
        // to the user goes to the directed list instead.
        val bucketableRecords = withTimestamp.filter {
            it.packetType != ActivityType.TRACEROUTE &&
                it.packetType != ActivityType.PING &&
                !it.isOutgoing &&
                it.id !in directedInboundIds
        }

        // Handle traceroutes separately (interspersed placement, not bucketed).
        // The open bucket is closed first when any traceroute is newer than its last record.
        if (tracerouteRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            // Example: if the open bucket's last record is at 1000 ms, a traceroute at 1500 ms
            // closes it. A traceroute at 900 ms leaves it open, so later inbound records can still
            // join it.
            if (openBucket != null && tracerouteRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        for (record in tracerouteRecords) {
            // Path reset outcome: add an item with an empty displayed path and keep pending state.
            if (isPathResetRecord(record)) {
                // No pending entry is removed here, so a later reply from the same contact can
                // still match its pending row.
                mutableTracerouteItems.add(
                    ChatItem.Traceroute(
                        id = record.id,
                        timestampMs = record.timestampMs,
                        fromContactId = record.fromContactId,
                        toContactId = record.fromContactId,
                        routeHops = emptyList(),
                        status = TracerouteStatus.RECEIVED,
                        isPathReset = true,
                    )
                )
                continue
            }
            // Display hops and route-back hops are computed once and used whether the record
            // updates a pending row or becomes a new one.
            val hops = displayRouteHops(record)
            val routeBackHops = parseRouteHops(record.routeBackData)
            val isDiscoveredRoute = isDiscoveredPathRecord(record)
            // Only pair an incoming record with a pending row when it is not itself a discovery.
            val pendingId = if (isDiscoveredRoute) null else record.fromContactId?.let { pendingOutboundByContact[it] }
            // A match needs both a pending entry for the sender and a row still carrying that ID.
            // If the row was trimmed from the list, the record falls through and becomes a new
            // row.
            if (pendingId != null) {
                val pendingIndex = mutableTracerouteItems.indexOfFirst { it.id == pendingId }
                // A pre-send trace placeholder only takes over the pending row's record ID.
                // Reply traceroutes update the existing row instead.
                val contact = contactById[record.fromContactId]
                // The contact is absent when the sender is not in the snapshot, so the placeholder
                // check can receive a null protocol.
                if (pendingIndex >= 0 && isPreSendTracePlaceholder(record, contact?.protocol)) {
                    mutableTracerouteItems[pendingIndex] = mutableTracerouteItems[pendingIndex].copy(
                        id = record.id,
                    )
                    // The pending entry is re-pointed to the placeholder's record ID and kept, so
                    // the row stays pending for the real reply.
                    pendingOutboundByContact[record.fromContactId!!] = record.id
                    continue
                } else if (pendingIndex >= 0) {
                    // Update existing pending/empty item with reply data
                    val rttMs = currentTimeMs() - mutableTracerouteItems[pendingIndex].timestampMs
                    // Round trip runs from the row's original timestamp to now. For example, a row
                    // stamped 10 000 ms and updated at 12 500 ms gets rttMs 2 500.
                    mutableTracerouteItems[pendingIndex] = mutableTracerouteItems[pendingIndex].copy(
                        id = record.id,
                        fromContactId = record.fromContactId,
                        routeHops = hops,
                        routeBackHops = routeBackHops,
                        additionalReturnPaths = buildReturnPaths(record),
                        hopStart = record.hopStart,
                        hopLimit = record.hopLimit,
                        rxSnr = record.rxSnr,
                        targetSnr = record.targetSnr,
                        roundTripMs = rttMs,
                        status = TracerouteStatus.RECEIVED,
                    )
                    // With the entry gone, a second reply from the same contact creates a new row
                    // instead of overwriting this one.
                    pendingOutboundByContact.remove(record.fromContactId!!)
                    // Persist the round-trip time
                    val rtt = rttMs
                    // The save is fire-and-forget and keyed by the reply record's ID.
                    viewModelScope.launch {
                        activityRepository.updateRoundTrip(record.id, rtt)
                    }
                    continue
                }
            }
            // Outgoing records also carry the contact as toContactId.
            val isOutgoing = record.isOutgoing
            val contact = contactById[record.fromContactId]
            // Status comes from the record, the sender's protocol, the current time and a
            // 90-second window, so a record older than 90 s can start out not pending.
            val initialStatus = tracerouteStatusOf(
                record,
                contact?.protocol,
                currentTimeMs(),
                90_000L,
            )
            // toContactId is set only for outgoing records; inbound rows leave it null.
            val item = ChatItem.Traceroute(
                id = record.id,
                timestampMs = record.timestampMs,
                fromContactId = record.fromContactId,
                toContactId = if (isOutgoing) record.fromContactId else null,
                routeHops = hops,
                routeBackHops = routeBackHops,
                additionalReturnPaths = buildReturnPaths(record),
                hopStart = record.hopStart,
                hopLimit = record.hopLimit,
                rxSnr = record.rxSnr,
                targetSnr = record.targetSnr,
                roundTripMs = record.roundTripMs,
                status = initialStatus,
                isDiscoveryProbe = isDiscoveredRoute,
                isPathDiscovery = isPathDiscoveryRecord(record),
            )
            mutableTracerouteItems.add(item)
            // The countdown runs from the record's timestamp, so it ends 90s after the packet was sent.
            if (initialStatus == TracerouteStatus.PENDING) {
                val recordId = record.id
                // Example: a record stamped 20 s ago waits 70 000 ms. The delay is zero or
                // negative once the window has passed.
                val delayMs = 90_000L - (currentTimeMs() - record.timestampMs)
                // Runs in viewModelScope, so the wait is cancelled with the view model. The row is
                // identified by record ID, which stays valid after older rows are trimmed.
                viewModelScope.launch { markTracerouteTimedOut(delayMs, recordId) }
            }
        }
        // Reconcile existing traceroute items against all records.
        val updatedTraceroutes = reconcileTraceroutes(allRecords)
        // Prevent unbounded growth of traceroute history.
        while (mutableTracerouteItems.size > 100) mutableTracerouteItems.removeFirst()
        // Emit traceroute updates if we added new items or reconciled existing ones
        if (tracerouteRecords.isNotEmpty() || updatedTraceroutes) {
            // Publishing happens after trimming, so observers never see more than 100 rows.
            _tracerouteItems.value = mutableTracerouteItems.toList()
        }

        // Handle pings separately (interspersed, not bucketed).
        // The open bucket is closed first when any ping is newer than its last record.
        if (pingRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && pingRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        for (record in pingRecords) {
            // Check if this is a response to a pending ping
            val pendingId = record.fromContactId?.let { pendingPingsByContact[it] }
            // Ping replies are matched only by sender and pending entry; unlike traceroutes, pings
            // have no discovery or placeholder case.
            if (pendingId != null) {
                val pendingIndex = mutablePingItems.indexOfFirst { it.id == pendingId }
                if (pendingIndex >= 0) {
                    // Update the pending ping with round-trip and response info
                    val rttMs = record.roundTripMs ?: (currentTimeMs() - mutablePingItems[pendingIndex].timestampMs)
                    // The record's own roundTripMs is used when present. Otherwise the time since
                    // the pending row's timestamp is used; for example, a ping pending at 5 000 ms
                    // and answered at 5 800 ms gives 800.
                    mutablePingItems[pendingIndex] = mutablePingItems[pendingIndex].copy(
                        fromContactId = record.fromContactId,
                        rxSnr = record.rxSnr,
                        roundTripMs = rttMs,
                        status = TracerouteStatus.RECEIVED,
                    )
                    // Clearing the entry means any further ping reply from this contact is added
                    // as a new row.
                    pendingPingsByContact.remove(record.fromContactId!!)
                    // Persist the round-trip time
                    viewModelScope.launch {
                        activityRepository.updateRoundTrip(record.id, rttMs)
                    }
                    continue
                }
            }
            // Outgoing records also carry the contact as toContactId.
            val isOutgoing = record.isOutgoing
            // A new ping row takes its round trip from the record, which may be null.
            val item = ChatItem.Ping(
                id = record.id,
                timestampMs = record.timestampMs,
                fromContactId = record.fromContactId,
                toContactId = if (isOutgoing) record.fromContactId else null,
                rxSnr = record.rxSnr,
                roundTripMs = record.roundTripMs,
            )
            mutablePingItems.add(item)
        }
        // Prevent unbounded growth.
        while (mutablePingItems.size > 100) mutablePingItems.removeFirst()
        // Trimming always runs, but the flow is republished only when this call had pings.
        if (pingRecords.isNotEmpty()) {
            _pingItems.value = mutablePingItems.toList()
        }

        // Store outbound activity records other than traceroutes and pings.
        // The open bucket is closed first when any of them is newer than its last record.
        if (outboundActivityRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && outboundActivityRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        // Each outbound record becomes exactly one item, with its payload as the summary and no
        // grouping.
        for (record in outboundActivityRecords) {
            mutableOutboundActivityItems.add(
                ChatItem.OutboundActivity(
                    id = record.id,
                    timestampMs = record.timestampMs,
                    packetType = record.packetType,
                    payload = record.payload,
                )
            )
        }
        while (mutableOutboundActivityItems.size > 100) mutableOutboundActivityItems.removeFirst()
        if (outboundActivityRecords.isNotEmpty()) {
            _outboundActivityItems.value = mutableOutboundActivityItems.toList()
        }

        // Store directed inbound node info and position packets.
        // The open bucket is closed first when any of them is newer than its last record.
        if (directedInboundRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && directedInboundRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        // Each directed inbound record becomes its own item and keeps its sender, unlike the
        // outbound items.
        for (record in directedInboundRecords) {
            mutableInboundDirectedItems.add(
                ChatItem.InboundDirectedActivity(
                    id = record.id,
                    timestampMs = record.timestampMs,
                    fromContactId = record.fromContactId,
                    packetType = record.packetType,
                    payload = record.payload,
                )
            )
        }
        while (mutableInboundDirectedItems.size > 100) mutableInboundDirectedItems.removeFirst()
        if (directedInboundRecords.isNotEmpty()) {
            _inboundDirectedItems.value = mutableInboundDirectedItems.toList()
        }

        // Bucket the remaining inbound records. A new bucket starts when the open one is full,
        // the gap exceeds 30 minutes, or a message falls between the two records.
        val allTimestamps = messageTimestamps()
        // Records arrive in timestamp order, and each one either extends the open bucket or closes
        // it and starts a new one.
        for (record in bucketableRecords) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null) {
                // Message timestamps are gathered once before the loop. A message between the
                // bucket's last record and this one forces a split, so a bucket never spans a
                // message.
                val hasMessage = hasTimestampInRange(allTimestamps, openBucket.lastTimestampMs, record.timestampMs)
                // Example: a new bucket starts when the open one already holds 30 records, or when
                // its last record is at 0 ms and this one is at 1 800 001 ms. A gap of exactly 1
                // 800 000 ms still joins.
                val shouldStartNew = openBucket.openRecords!!.size >= 30 ||
                    record.timestampMs - openBucket.lastTimestampMs > 1_800_000L ||
                    hasMessage
                if (shouldStartNew) {
                    // Closing snapshots the records and computes the summary once. Nulling
                    // openRecords is what marks the bucket closed for the lastOrNull checks.
                    openBucket.closedRecords = openBucket.openRecords!!.toList()
                    openBucket.cachedSummary = buildSummary(openBucket.openRecords!!, contactById)
                    openBucket.openRecords = null
                    mutableBuckets.add(newBucket(record))
                } else {
                    openBucket.openRecords!!.add(record)
                    // lastTimestampMs moves forward with each joined record, so the 30-minute gap
                    // is measured from the latest record, not the first.
                    openBucket.lastTimestampMs = record.timestampMs
                }
            } else {
                // There is no open bucket here, either because none exists yet or because a
                // traceroute, ping or standalone item closed it, so this record starts a fresh
                // one.
                mutableBuckets.add(newBucket(record))
            }
        }
        // Prevent unbounded growth of activity bucket history.
        while (mutableBuckets.size > 200) mutableBuckets.removeFirst()
        // Bucket items are emitted on every call that had new records, even when none of them were
        // bucketed.
        emitActivityItems()
    }

    /**
     * Whether [sorted] (ascending) holds a timestamp in `(after, upTo]`.
     * Binary-searches for the first timestamp greater than [after].
     */
    private fun hasTimestampInRange(sorted: LongArray, after: Long, upTo: Long): Boolean {
        // An empty array or an empty interval (after >= upTo) returns false without searching.
        if (sorted.isEmpty() || after >= upTo) return false
        var low = 0
        var high = sorted.size
        while (low < high) {
            val mid = (low + high) / 2
            // Loop invariant: indices below low hold timestamps <= after, and indices from high
            // upward hold timestamps > after. The loop ends at the first timestamp past after.
            if (sorted[mid] <= after) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        // For example, with [10, 20, 30], after = 15 and upTo = 25, low ends at 1 and 20 <= 25
        // gives true. With after = 30, low ends at 3 and the result is false.
        return low < sorted.size && sorted[low] <= upTo
    }

    /**
     * Publish `mutableBuckets` as activity items. Closed buckets serve their
     * cached [InternalBucket.cachedSummary] and frozen
     * [InternalBucket.closedRecords]; the open bucket is summarized from its
     * open records against the current contact snapshot.
     */
    internal fun emitActivityItems() {
        val snapshot = _contactByIdSnapshot.value
        // Replaces the whole published list, so collectors see every bucket again, not only the
        // one that changed.
        _activityItems.value = mutableBuckets.map { b ->
            ChatActivityItem(
                id = b.id,
                timestampMs = b.firstTimestampMs,
                summary = b.cachedSummary ?: buildSummary(b.openRecords!!, snapshot),
                records = b.closedRecords ?: b.openRecords!!.toList(),
            )
        }
    }

    /**
     * Close the last bucket if it is still open: freeze a copy of its records,
     * cache its summary and drop the open record list. Returns whether a
     * bucket was closed.
     */
    internal fun closeOpenBucket(): Boolean {
        // Returns false when there are no buckets or when the last bucket is already closed.
        val bucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null } ?: return false
        val snapshot = _contactByIdSnapshot.value
        // The copy is taken before openRecords is cleared, so the frozen list stays as it was.
        bucket.closedRecords = bucket.openRecords!!.toList()
        // The summary keeps the contact names as they were at closing time. Later snapshot updates
        // do not change it.
        bucket.cachedSummary = buildSummary(bucket.openRecords!!, snapshot)
        bucket.openRecords = null
        return true
    }

    private fun newBucket(firstRecord: ActivityRecord): InternalBucket {
        // The id comes from the first record, so it stays the same as more records are added. Both
        // timestamps start at that first record's time.
        return InternalBucket(
            id = "activity-bucket:${firstRecord.id}",
            firstTimestampMs = firstRecord.timestampMs,
            lastTimestampMs = firstRecord.timestampMs,
            openRecords = mutableListOf(firstRecord),
            cachedSummary = null,
        )
    }

    /**
     * `contactById[rec.fromContactId]?.shortLabel` with `"unknown"` fallback.
     * Records from unresolved contacts therefore tally into the same group.
     */
    private fun nameFor(
        contactById: Map<String, Contact>,
        rec: ActivityRecord,
    ): String = rec.fromContactId?.let { contactById[it]?.shortLabel } ?: "unknown"

    /** Singular / plural packet kind label. */
    private fun labelFor(type: ActivityType, count: Int): String {
        // The when covers every ActivityType, so a new enum value will not compile until it gets a
        // label here. NODE_INFO and TELEMETRY use the same word for any count.
        return when (type) {
            ActivityType.NODE_INFO -> "nodeinfo"
            ActivityType.ADVERT -> if (count == 1) "advert" else "adverts"
            ActivityType.TELEMETRY -> "telemetry"
            ActivityType.POSITION -> if (count == 1) "position" else "positions"
            ActivityType.TRACEROUTE -> if (count == 1) "traceroute" else "traceroutes"
            ActivityType.PING -> if (count == 1) "ping" else "pings"
            ActivityType.WAYPOINT -> if (count == 1) "object" else "objects"
            ActivityType.BEACON -> if (count == 1) "beacon" else "beacons"
            ActivityType.DIRECTED_MESSAGE -> if (count == 1) "directed message" else "directed messages"
            ActivityType.STATUS -> if (count == 1) "status" else "statuses"
        }
    }

    /**
     * Build a diagnostic summary with one part per packet type, joined by ", ":
     * "<top sender> [and N other(s)] sent [count ]<type>". The top sender is
     * the contact with the most records of that type.
     */
    internal fun buildSummary(
        records: List<ActivityRecord>,
        contactById: Map<String, Contact>,
    ): String {
        // Each type's list keeps the input order. The parts are then sorted by enum ordinal, so
        // they follow the declaration order of ActivityType, not arrival order.
        val byType = records.groupBy { it.packetType }
        val sortedTypes = byType.entries
            .sortedBy { it.key.ordinal }

        // Each recs list is non-empty, so maxBy cannot throw. On a tie, the sender who appears
        // first in recs wins.
        return sortedTypes.joinToString(", ") { (type, recs) ->
            val topContact = recs
                .groupBy { nameFor(contactById, it) }
                .maxBy { it.value.size }
                .key
            // For example, adverts from A, A and B give 1 other, and the part reads "A and 1 other
            // sent 3 adverts". All unresolved senders count together as one "unknown".
            val otherContacts = recs.groupBy { nameFor(contactById, it) }.size - 1
            val contactPart = if (otherContacts == 0) topContact
                else "$topContact and $otherContacts ${if (otherContacts == 1) "other" else "others"}"
            // A single record gives no number, as in "A sent advert".
            val countPart = if (recs.size > 1) "${recs.size} " else ""
            "$contactPart sent $countPart${labelFor(type, recs.size)}"
        }
    }

    /**
     * Group consecutive chat items via [groupMessages], passing whether this
     * is a channel chat.
     */
    private fun computeMessageGrouping(items: List<ChatItem>): List<ChatItem> =
        groupMessages(items, isChannel = channelId != null, dayStart = { ChatViewModelComputeMessageGrouping(it) })

    /**
     * Called when this chat becomes visible: registers it with
     * [ActiveChatTracker] and cancels the notifications already shown for it.
     */
    fun onChatVisible() {
        // The channel key falls back to channelId, and the direct contact id is passed separately.
        // The cancellation below uses the first non-null of the three ids.
        activeChatTracker.setActiveChat(conversationKey.value ?: channelId, dmContactId)
        // Cancel OS notifications for this chat now that it is visible.
        (conversationKey.value ?: channelId ?: dmContactId)?.let { chatId ->
            notificationManager.cancelNotificationsForChannel(chatId)
        }
    }

    /** Called when this chat is hidden: clears it from [ActiveChatTracker]. */
    fun onChatHidden() {
        // Uses the same key order as the cancellation in onChatVisible, so it clears the entry
        // that was set for this chat.
        activeChatTracker.clearActiveChat(conversationKey.value ?: channelId ?: dmContactId)
    }

    override fun onCleared() {
        // Uses the same key as onChatHidden, so the chat is cleared even when the view model is
        // destroyed without being hidden first.
        val v = conversationKey.value ?: channelId ?: dmContactId
        activeChatTracker.clearActiveChat(v)
        super.onCleared()
    }

    /**
     * Resolve the user's own contact id for the node with [nodeId], using the
     * connection slot that carries that node. Returns null when no slot does.
     */
    private suspend fun getMyContactId(nodeId: String): String? {
        // Slots with no node never match. If several slots carry the same node id, the first one
        // wins.
        val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
        val node = slot?.node
        return if (node != null) {
            // The node's hex id and protocol are taken from the matching slot, and nodeId is
            // passed to the lookup as given.
            nodeManager.selfContactId(nodeId, node.hexId, node.protocol)
        } else {
            null
        }
    }

    // Currently does nothing.
    fun cancelPendingContactRoute() {}

    /** View model for the "add channel to radio" prompt. */
    data class AddChannelPrompt(
        val name: String,
        val keyHex: String,
        val nodeLabel: String,
        val protocol: NodeProtocol,
    )

    /** Whether private channels are cached while disconnected, and whether that option is enabled. */
    data class CacheWhileDisconnected(
        val cached: Boolean,
        val enabled: Boolean,
    )

    /** View model for the channel sharing dialog — [url] and [qr] the rendered code for it. */
    data class ChannelShare(
        val url: String,
        val qr: QrCode,
    )

    /** A conversation resolved to its channel assignment and channel. */
    data class ChannelSlot(
        val conversation: NetworkChannel,
        val assignment: ChannelAssignment?,
        val channel: Channel,
    )

    data class DiscoveredRegion(
        val name: String,
        val repeaters: List<String>,
        val alreadyAdded: Boolean
    )

    /**
     * A data class, so two instances with equal lists and the same self compare equal.
     */
    internal data class HeardSources(
        val messages: List<Message>,
        val activities: List<ActivityRecord>,
        val contacts: List<Contact>,
        val self: Contact?
    )

    /**
     * A plain class rather than a data class, so equality is by identity and its var fields can be
     * changed in place; only firstTimestampMs is fixed once built.
     */
    internal class InternalBucket(
        val id: String,
        val firstTimestampMs: Long,
        var lastTimestampMs: Long,
        var openRecords: MutableList<ActivityRecord>?,
        var cachedSummary: String?,
        var closedRecords: List<ActivityRecord>? = null
    )

    /**
     * Every field has a default, so NodeSlotInfo() is a valid empty slot; a null txEnabled keeps
     * "not yet known" apart from false.
     */
    data class NodeSlotInfo(
        val nodeId: String? = null,
        val hexId: String = "",
        val shortName: String = "",
        val longName: String = "",
        val networkName: String = "",
        val txEnabled: Boolean? = null,
        val isConnected: Boolean = false,
        // Default limit used until the node reports its own
        val maxMessageLength: Int = 228,
        val protocol: NodeProtocol? = null,
        val meshtasticHopLimit: Int? = null,
        val networkId: String? = null,
        val networkColorArgb: Int? = null
    )

    /**
     * The abstract contactId lets code read the target contact from any pending action without
     * checking which kind it is.
     */
    sealed class PendingContactAction {
        abstract val contactId: String

        /**
         * replyToId has no default and must be passed, even as null; hopLimit defaults to null.
         */
        data class SendDm(
            override val contactId: String,
            val body: String,
            val replyToId: String?,
            val hopLimit: Int? = null
        ) : PendingContactAction()

        data class SendPing(
            override val contactId: String
        ) : PendingContactAction()

        data class SendTraceroute(
            override val contactId: String,
            val hopLimit: Int? = null
        ) : PendingContactAction()
    }

    /**
     * The two fixed coordinates are nullable separately, so one may be set while the other is
     * absent.
     */
    data class SelfNodeRef(
        val hexId: String,
        val protocol: NodeProtocol,
        val fixedLatE7: Int?,
        val fixedLonE7: Int?
    )

    /**
     * State of the region-discovery flow: probing, then querying repeaters one by one
     * ([Querying]), and finally [Finished] with a summary of what came back.
     */
    sealed class RegionDiscoveryState {
        /** No discovery in flight. */
        object Idle : RegionDiscoveryState()

        /** Probe in flight for [elapsedSeconds] so far. */
        data class Probing(val elapsedSeconds: Int) : RegionDiscoveryState()

        /** Queries in flight — [asked] of [total] repeaters so far. */
        data class Querying(val asked: Int, val total: Int) : RegionDiscoveryState()

        /** Done — the discovered regions plus repeater counts. */
        data class Finished(
            val regions: List<DiscoveredRegion>,
            val repeatersFound: Int,
            val repeatersAnswered: Int,
            val repeatersSkipped: Int,
            val floodsUnscoped: Boolean,
        ) : RegionDiscoveryState()
    }

    /**
     * Outcome of the short-name hint check; [Claim] carries the id of the message it refers to.
     */
    sealed class ShortNameHintDecision {
        data class Claim(val messageId: String) : ShortNameHintDecision()
        /**
         * Done and Nothing are singleton objects, so `is` and `==` checks behave the same for
         * them, and only Claim carries data.
         */
        object Done : ShortNameHintDecision()
        object Nothing : ShortNameHintDecision()
    }

}
