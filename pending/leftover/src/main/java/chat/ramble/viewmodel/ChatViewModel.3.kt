/*
 * Builds the live state for one open conversation, either a channel or a direct-message thread, as
 * a web of StateFlows all started in viewModelScope under CHAT_FLOW_SHARING. The conversation key,
 * the channel slot and the DM contact are the roots. Nearly every other flow combines them with
 * nodeManager.slots to pick a backing node, then derives send limits, region and path chips,
 * positions, contacts and relay data from it. Messages, activity, traceroute, ping, outbound,
 * inbound-directed and delivery items are merged, pruned of stale activity groups and filtered by
 * a display cutoff into chatItems. The init blocks start the collectors that feed those merged
 * inputs and the clock tick.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.message.deliveryEventText
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.UnreadPeekItem
import chat.ramble.domain.model.buildUnreadPeek
import chat.ramble.domain.model.contactIdLabel
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.NeighborGraph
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
import chat.ramble.util.currentTimeMs
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel for a single conversation, either a channel or a direct message thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    private val channelId: String?,
    private val dmContactId: String?,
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
    internal val debugLog: DebugLogManager,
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
            .flatMapLatest { id -> messageRepository.observeForConversation(id) }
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
    private val unreadPeeks: StateFlow<List<UnreadPeekItem>> = unreadPeekViewModel.candidates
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
    private val channel: StateFlow<ChannelSlot?> = if (channelId != null) {
        // Follows the key like messages does, so the slot switches once a legacy key resolves.
        conversationKey
            .flatMapLatest { id -> channelRepository.observeSlot(id) }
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
                channelMissingOnAnyConnectedNode(slot, slots)
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)
    } else {
        // Constant false for DM threads.
        MutableStateFlow(false)
    }

    // ── DM-specific state ─────────────────────────────────────────────────────

    private val dmContact: StateFlow<Contact?> = if (dmContactId != null) {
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
    private val dmRouteCandidates: StateFlow<List<ContactRouteCandidate>> = if (dmContactId != null) {
        // Candidates are rebuilt from the contact's presences against the live slots, so they
        // follow connect and disconnect events.
        contactRepository.observePresences(dmContactId!!)
            .combine(nodeManager.slots) { presences, slots -> classifyRouteCandidates(presences, slots) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
    } else {
        // Channels get a constant empty candidate list.
        MutableStateFlow(emptyList())
    }

    /** The route shown in the DM header. Null for a channel, or when the DM
     * has no candidates. */
    private val dmViaRoute: StateFlow<ContactRouteCandidate?> = combine(dmContact, dmRouteCandidates) { _, cands ->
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
            hopLimit = if (backingNode != null && backingNode.protocol == NodeProtocol.MESHTASTIC) {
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
    val nodeShortName: StateFlow<String> = nodeSlotInfo.map { it.shortName }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /**
     * Same projection pattern as nodeShortName, for the long name.
     */
    val nodeLongName: StateFlow<String> = nodeSlotInfo.map { it.longName }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /**
     * Empty string when no backing node is known.
     */
    val nodeHexId: StateFlow<String> = nodeSlotInfo.map { it.hexId }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /** The own contact id: looked up by the backing node's hex, else a
     * provisional Meshtastic id for that hex. */
    private val myContactId: StateFlow<String?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        val nodeId = slot?.assignment?.nodeId ?: contact?.lastDmNodeId
        // The node is chosen differently from nodeSlotInfo: the last DM node is used even while
        // disconnected, and only a missing slot falls back to the first connected one.
        val node = slots.firstOrNull { it.node?.id == nodeId }?.node
            ?: slots.firstOrNull { it.isConnected }?.node
        node?.let { n -> n.hexId?.let { hex -> hex to n.protocol } }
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
    private val phonePosition = MutableStateFlow<chat.ramble.domain.model.PhonePosition?>(null)

    /**
     * Picks the assignment's node, else the contact's last DM node, else the first connected node,
     * then follows that node's self position; flatMapLatest switches the repository subscription
     * when the node changes.
     */
    private val selfPosition: StateFlow<SelfPosition?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        slot?.assignment?.nodeId ?: contact?.lastDmNodeId ?: slots.firstOrNull { it.isConnected }?.node?.id
    }
        .distinctUntilChanged()
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf<SelfPosition?>(null) else positionHistoryRepository.observeSelfPosition(nodeId)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Id of the latest inbound text message, null when there is none. */
    private val latestInboundTextMessageId: StateFlow<String?> = messages
        .map { it.firstOrNull()?.id }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Id of the latest outgoing text message. Always null on a DM thread. */
    private val latestOutgoingTextMessageId: StateFlow<String?> = if (channelId != null) {
        // The last element of the message list, taken only for channels.
        messages
            .map { it.lastOrNull()?.id }
            .distinctUntilChanged()
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)
    } else {
        // DM threads read a constant null.
        MutableStateFlow(null)
    }

    /** Backing node's network name. */
    val nodeNetworkName: StateFlow<String> = nodeSlotInfo.map { it.networkName }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, "")

    /** Backing node's protocol. */
    val nodeProtocol: StateFlow<NodeProtocol?> = nodeSlotInfo.map { it.protocol }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Maps a channel token, as hex, to the conversation key it belongs to, so a token can be
     * turned into a conversation. The whole map is rebuilt whenever the node, key or either
     * channel table emits.
     */
    private val channelTokenLookup = combine(
        nodeSlotInfo.map { it.nodeId }.distinctUntilChanged(),
        conversationKey,
        channelRepository.observeAll(),
        networkChannelRepository.observeAll(),
    ) { currentNodeId, ck, plainRows, netRows ->
        if (currentNodeId == null) return@combine emptyMap()
        // Without a node, or a protocol handler that exposes a network id hash, no tokens can be
        // derived and the lookup is empty.
        val nodeIdHash = nodeManager.getProtocol(currentNodeId)?.networkIdHash ?: return@combine emptyMap()
        // Plain channel rows form the first layer; a later row with the same token replaces an
        // earlier one inside associate.
        val n = plainRows.associate { row ->
            val token = nodeIdHash.let {
                // The channel's text key is decoded to bytes, which feed both the channel hash and
                // the token.
                val keyBytes = chat.ramble.core.crypto.PacketCrypto.decodeChannelKey(row.keyText)
                // The channel hash is computed from the decoded key bytes and passed into the
                // token.
                val hash8 = chat.ramble.core.crypto.PacketCrypto.computeChannelHash(keyBytes)
                // The token depends on the key bytes, the node's network id hash and the channel
                // hash, so the same channel gives different tokens on different networks.
                chat.ramble.core.crypto.PacketCrypto.makeChannelToken(keyBytes, it, hash8).hex()
            }
            // Plain channels resolve to the network-scoped key built from the hash and the row's
            // channel id.
            token to ConversationKeys.networkChannelKey(nodeIdHash, row.channelId)
        }
        // Bookmarked-channel tokens sit under the channel tokens above.
        val bookmarks = chat.ramble.core.crypto.PopularChannels.rows.associate { row ->
            chat.ramble.core.crypto.PacketCrypto.channelHashHex(row.keyText, nodeIdHash) to
                ConversationKeys.networkChannelKey(nodeIdHash, row.canonicalId)
        }
        // Bookmarks are added only under tokens the plain layer does not already hold, so a plain
        // channel always wins a token collision.
        val layered = n + (bookmarks - n.keys)
        // Network channels join under the tokens above.
        netRows.fold(layered) { acc, net ->
            val token = nodeIdHash.let {
                // Network channels derive their token the same way as plain channels.
                val keyBytes = chat.ramble.core.crypto.PacketCrypto.decodeChannelKey(net.keyText)
                // The channel hash for this network channel is computed from its decoded key.
                val hash8 = chat.ramble.core.crypto.PacketCrypto.computeChannelHash(keyBytes)
                // Hex form, so the token compares equal to the keys already in the map.
                chat.ramble.core.crypto.PacketCrypto.makeChannelToken(keyBytes, it, hash8).hex()
            }
            // A token that is null or already taken is skipped, so plain and bookmarked entries
            // outrank network channels; the rest map to an isolated key by network channel id.
            if (token == null || token in acc) acc
            else acc + (token to ConversationKeys.isolatedNetworkChannelKey(net.id))
        }
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * Whether the backing node's adverts share its position.
     */
    val advertSharesPosition: StateFlow<Boolean> = nodeSlotInfo.map { it.nodeId }
        .distinctUntilChanged()
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf(false) else nodeRepository.observeAdvertSharesPosition(nodeId)
        }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    // ── Per-channel sticky hop limit + node default ──────────────────────────

    /** Per-channel sticky hop limit, null = follow the node's default. */
    val stickyHopLimit: StateFlow<Int?> = channel.map { it?.stickyHopLimit }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The node's default hop limit; null until known. */
    val nodeHopLimit: StateFlow<Int?> = nodeSlotInfo.map { it.hopLimit }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Hop choices shown in the send-settings sheet.
     */
    val hopLimitOptions: StateFlow<List<Int>> = nodeHopLimit.map { node ->
        (MESHTASTIC_HOP_CHOICES + listOfNotNull(node)).distinct().sorted()
    }.distinctUntilChanged()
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
    private val stickyRegion: StateFlow<String?> = (if (dmContactId != null) {
        // A DM's region override lives in app state under a per-contact key.
        appStateRepository.observe(AppStateKeys.meshCoreDmRegion(dmContactId))
    } else {
        // A channel's override is stored on its slot; no slot reads null.
        channel.map { it?.region }
    }).distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** The MeshCore node carrying this conversation: for a DM the backing
     * node, for a channel the assigned node. Null when there is none. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val carryingMeshcoreNodeId: StateFlow<String?> =
        (if (dmContactId != null) {
            // For a DM only a MeshCore backing node counts; any other protocol gives null, which
            // turns off every MeshCore region flow.
            nodeSlotInfo.map { info -> info.nodeId.takeIf { info.protocol == NodeProtocol.MESHCORE } }
        } else {
            // For a channel the assigned node is used whatever its protocol.
            channel.map { it?.assignment?.nodeId }
        })
            .distinctUntilChanged()
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Whether the carrying node supports unscoped sends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val meshcoreSupportsUnscoped: StateFlow<Boolean> = carryingMeshcoreNodeId
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf(null) else nodeRepository.observeById(nodeId)
        }
        .map { node -> node?.meshcoreSupportsUnscoped == true }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** The carrying node's default region; null = unscoped or not known. */
    private val meshcoreNodeDefaultRegion: StateFlow<String?> = carryingMeshcoreNodeId
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf<String?>(null) else nodeManager.observeMeshcoreDefaultRegion(nodeId)
        }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** True once the carrying node's default region is known. */
    private val meshcoreNodeDefaultKnown: StateFlow<Boolean> = carryingMeshcoreNodeId
        .flatMapLatest { nodeId ->
            if (nodeId == null) flowOf(false) else nodeManager.observeMeshcoreDefaultKnown(nodeId)
        }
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
    private val stickyAprsPath: StateFlow<AprsPath> = (if (dmContactId != null) {
        // DM paths are stored in app state per contact.
        appStateRepository.observe(AppStateKeys.aprsDmPath(dmContactId))
    } else {
        // A missing name, or one that fromName maps to null, reads as AprsPath.DEFAULT, so the
        // chip always has a path.
        channel.map { it?.aprsPath }
    }).map { name -> name?.let(AprsPath::fromName) ?: AprsPath.DEFAULT }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, AprsPath.DEFAULT)

    /**
     * Whether the current APRS channel is marked no-gate.
     */
    val aprsChannelNoGate: StateFlow<Boolean> = conversationKey
        .flatMapLatest { key ->
            if (key == null) flowOf(false) else networkChannelRepository.observeAprsNoGate(key)
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** The path options for the sticky-path sheet. */
    val aprsPathOptions: List<AprsPath> = AprsPath.entries

    /**
     * True when this channel is flagged read-only; DM threads read false.
     */
    val isReadOnlyChannel: StateFlow<Boolean> = channel.map { it?.isReadOnly ?: false }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Publisher-supplied tag shown in the read-only banner; null = none. */
    val sendToTag: StateFlow<String?> = channel.map { it?.sendToTag }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Note shown when the DM peer doesn't support reactions, or null.
     */
    val reactionsUnsupportedNote: StateFlow<String?> = dmContact.map { it?.reactionsUnsupportedNote }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * True when the backing node is APRS and its network has no APRS identity.
     */
    val aprsNeedsIdentity: StateFlow<Boolean> = combine(nodeSlotInfo, nodeManager.slots, aprsIdentities.byNetwork) { info, _, identities ->
        info.protocol == NodeProtocol.APRS && identities[info.networkId] == null
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Whether the APRS public-notice confirmation still has to be shown. */
    val needsAprsPublicNotice: StateFlow<Boolean> = combine(
        nodeProtocol,
        appStateRepository.observe("aprsPublicNoticeAcknowledged"),
    ) { protocol, acked ->
        protocol == NodeProtocol.APRS && acked == null
    }.distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * The message id the short-name forwarding hint is anchored under, null =
     * no hint to show. Channels only.
     */
    private val shortNameHintMessageId: StateFlow<String?> = if (channelId == null) {
        // DM threads show no hint.
        MutableStateFlow(null)
    } else {
        // The stored anchor is a message id; the hint stays only while that message still exists,
        // and its deletion makes the hint read null.
        appStateRepository.observe("hint:shortNameForwarding")
            .flatMapLatest { anchor ->
                if (anchor == null) flowOf<String?>(null)
                else messageRepository.observeById(anchor)
                    .map<Message?, String?> { if (it != null) anchor else null }
            }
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

    private val _regionDiscoveryState = MutableStateFlow<RegionDiscoveryState>(RegionDiscoveryState.Idle)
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
    val notificationLevel: StateFlow<ChannelNotificationLevel> = channel
        .map { it?.notificationLevel ?: ChannelNotificationLevel.ALL }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelNotificationLevel.ALL)

    /**
     * Current [ChannelMode] for this conversation; `NONE` when there is no
     * channel row.
     */
    val channelMode: StateFlow<ChannelMode> = channel
        .map { it?.mode ?: ChannelMode.NONE }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelMode.NONE)

    /**
     * `true` iff this conversation is a [ChannelMode.TELEMETRY] channel.
     */
    val isTelemetryChannel: StateFlow<Boolean> = channelMode
        .map { it == ChannelMode.TELEMETRY }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /** Positions heard on this channel; empty on a DM thread. Built on first use. */
    val channelPositions: StateFlow<List<ChannelPosition>> by lazy {
        // lazy keeps these position flows from subscribing until the property is first read.
        if (channelId == null) {
            // DM threads have no channel positions.
            MutableStateFlow(emptyList<ChannelPosition>())
        } else {
            // The key and mode are paired so a change in either re-queries; the custom comparator
            // treats a reordered list with the same size and members as unchanged.
            combine(conversationKey, channelMode) { key, mode -> key to mode }
                .distinctUntilChanged()
                .flatMapLatest { (key, mode) ->
                    if (key == null) flowOf(emptyList())
                    else positionHistoryRepository.observeChannelPositions(key, mode)
                }
                .distinctUntilChanged { old, new -> old.size == new.size && old.containsAll(new) }
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())
        }
    }

    /**
     * Channel key in import-ready text form; null on a DM thread or when the
     * channel carries no key.
     */
    val channelKeyText: StateFlow<String?> = channel
        .map { it?.keyText }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Channel-share input: the channel plus the effective MeshCore region.
     * Null on a DM. */
    val channelShare: StateFlow<ChannelShare?> = combine(channel, meshcoreEffectiveRegion) { ch, region -> ch to region }
        .distinctUntilChanged()
        .map { (ch, region) -> ch?.let { ChannelShare(it, region) } }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Display-only temperature-unit preference.
     */
    val temperatureUnit: StateFlow<TemperatureUnit> = unitPreferences.temperatureUnit

    /**
     * Per-channel radius for the environment panel; null on a DM thread.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val environmentRadiusKm: StateFlow<Int?> = conversationKey
        .flatMapLatest {
            // With no key the radius is null, which is how a DM thread reads.
            val chId = it ?: return@flatMapLatest flowOf<Int?>(null)
            // A stored band that toHeatBandRadiusKm maps to null means the whole network.
            appStateRepository.observe(AppStateKeys.heatBand(chId))
                .map { raw -> raw.toHeatBandRadiusKm() }
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Radius choices for the environment panel; null = whole network.
     */
    val environmentRadiusOptionsKm: List<Int?> = listOf(5, 10, 25, 50, 100, null)

    /**
     * Environment panel for this channel; null on a DM thread. Telemetry
     * channels read the network snapshot, other channels the environment
     * snapshot.
     */
    val environmentPanel: StateFlow<ChannelEnvironmentPanel?> = if (channelId != null) {
        // The key and telemetry flag are paired so the source is re-chosen when either changes.
        combine(conversationKey, isTelemetryChannel) { id, isTelemetry -> id to isTelemetry }
            .distinctUntilChanged()
            .transformLatest { (id, isTelemetry) ->
                if (isTelemetry) {
                    // transformLatest cancels the previous emitAll on each change; a telemetry
                    // channel with no key yet emits null.
                    if (id == null) emit(null) else emitAll(nodeManager.observeTelemetryNetworkSnapshot(id))
                } else {
                    // Non-telemetry channels read the environment snapshot, passing the key even
                    // when it is null.
                    emitAll(nodeManager.observeEnvironmentSnapshot(id))
                }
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
     * or null when nothing qualifies. Re-read when the config cache revision
     * changes.
     */
    private val floodPositionPrecision: StateFlow<String?> = combine(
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
        // Precision exists only on Meshtastic; other protocols or no node read null.
        if (node == null || node.protocol != NodeProtocol.MESHTASTIC) return@combine null
        // Channel index 0 is read from the node's cached config; configCacheRevision in the
        // combine re-runs this when the cache changes.
        val section = nodeManager.getProtocol(node.id)?.meshtastic?.cachedChannelSection(0)
            ?: return@combine null
        // A section with no precision value is labelled as precision 0.
        channelPrecisionLabel(DeviceConfigSerializer.readChannelPositionPrecision(section) ?: 0)
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Null when no backing node is known.
     */
    val txEnabled: StateFlow<Boolean?> = nodeSlotInfo.map { it.txEnabled }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Derived from nodeSlotInfo, so a syncing slot reads false.
     */
    val isConnected: StateFlow<Boolean> = nodeSlotInfo.map { it.isConnected }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, false)

    /**
     * Null when no backing node is known.
     */
    val networkColorArgb: StateFlow<Int?> = nodeSlotInfo.map { it.networkColorArgb }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Starts at 228, the same cap used for Meshtastic and for no node.
     */
    val maxMessageLength: StateFlow<Int> = nodeSlotInfo.map { it.maxMessageLength }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, 228)

    /** Activity records for this channel, or the latest 100 for this DM contact. */
    private val activityRecords: StateFlow<List<ActivityRecord>> = when {
        // Channel activity is keyed by the assignment's channel id, not by the conversation key.
        channelId != null -> channel.map { it?.assignment?.channelId }
            .distinctUntilChanged()
            .flatMapLatest { id ->
                if (id == null) flowOf(emptyList()) else activityRepository.observeForChannel(id)
            }
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        // The repository returns at most 100 records; they are re-sorted oldest first by
        // timestamp.
        dmContactId != null -> activityRepository.observeRecentForContact(dmContactId, 100)
            .map { records -> records.sortedBy { it.timestampMs } }
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

        else -> MutableStateFlow(emptyList())
    }

    /** The backing node's id paired with its network id. */
    private val currentNodeAndNetworkId: StateFlow<Pair<String, String>?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        val nodeId = slot?.assignment?.nodeId ?: contact?.lastDmNodeId
            ?: slots.firstOrNull { it.isConnected }?.node?.id
        // Node choice matches myContactId: the assignment's node, else the last DM node, else the
        // first connected node.
        val node = nodeId?.let { id -> slots.firstOrNull { it.node?.id == id }?.node }
        // Yields a pair only when the node has a network id, so a node without one reads null.
        node?.let { n -> n.networkId?.let { networkId -> n.id to networkId } }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Network id alone, so network-scoped flows ignore changes to the node id.
     */
    private val currentNetworkId: StateFlow<String?> = currentNodeAndNetworkId
        .map { it?.second }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /** Contact ids present on the current network; null when no network is known. */
    private val currentNetworkContactIds: StateFlow<Set<String>?> = combine(
        currentNetworkId,
        contactRepository.observeNetworkIdsByContactId(),
    ) { networkId, networkIdsByContactId ->
        networkId?.let { id -> networkIdsByContactId.filterValues { id in it }.keys }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * With no known network every contact is listed; otherwise only contacts present on that
     * network.
     */
    val contacts: StateFlow<List<Contact>> = combine(contactRepository.observeAll(), currentNetworkContactIds) { all, ids ->
        if (ids == null) all else all.filter { it.id in ids }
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
                all.filter { it.conversationKey == key }
            }.distinctUntilChanged()
            // Positions are looked up for the pinned contact ids and re-queried only when that id
            // list changes.
            val pinnedPositions = pins.map { list -> list.map { it.contactId } }
                .distinctUntilChanged()
                .flatMapLatest { ids -> positionHistoryRepository.observeLatestFor(ids) }
            // Stacks are rebuilt when pins, contacts, messages or positions change.
            combine(pins, contacts, messages, pinnedPositions) { pinList, contactList, messageList, positions ->
                buildPinnedStacks(pinList, contactList, messageList, positions)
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
    ) { all, _, selfId, protocol, messageList ->
        val candidates = all.filter { it.id != selfId && (protocol == null || it.protocol == protocol) }
        // Sender ids are taken in message-list order, with repeats removed keeping the first
        // occurrence.
        val recentIds = messageList.mapNotNull { it.senderContactId }.distinct()
        // A recent sender counts only if it is a candidate, so self and other-protocol contacts
        // are dropped.
        val recents = recentIds.mapNotNull { id -> candidates.firstOrNull { it.id == id } }
        // Candidates exclude self and, once a protocol is known, contacts of other protocols.
        candidates to recents
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList<Contact>() to emptyList<Contact>())

    /**
     * StateFlow drops values equal to the current one, so equal lists do not re-emit here.
     */
    val mentionCandidates: StateFlow<List<Contact>> = mentionPool
        .map { it.first }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Second half of the pool: recent senders in message order.
     */
    val mentionRecents: StateFlow<List<Contact>> = mentionPool
        .map { it.second }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Rebuilt from the network's neighbour edges; no network gives the empty graph.
     */
    val neighborGraph: StateFlow<NeighborGraph> = currentNetworkId
        .flatMapLatest { networkId ->
            if (networkId == null) flowOf(emptyList()) else nodeRepository.observeNeighborEdges(networkId)
        }
        .map { edges -> NeighborGraph.from(edges) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, NeighborGraph.EMPTY)

    /**
     * Same node choice as currentNodeAndNetworkId, but yields only the hex id.
     */
    val selfHex: StateFlow<String?> = combine(channel, dmContact, nodeManager.slots) { slot, contact, slots ->
        val nodeId = slot?.assignment?.nodeId ?: contact?.lastDmNodeId
            ?: slots.firstOrNull { it.isConnected }?.node?.id
        // Null when the chosen node has no slot or no hex id.
        nodeId?.let { id -> slots.firstOrNull { it.node?.id == id }?.node?.hexId }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, null)

    /**
     * Combines relay-heard records, the neighbour graph, contacts, own hex and network id; the
     * heard records switch subscription when the network changes.
     */
    val relayPresenceByContactId: StateFlow<Map<String, RelayPresence>> = combine(
        currentNetworkId.flatMapLatest { networkId ->
            if (networkId == null) flowOf(emptyList()) else contactRepository.observeRelayHeard(networkId)
        },
        neighborGraph,
        contacts,
        selfHex,
        currentNetworkId,
    ) { heard, graph, contactList, hex, networkId ->
        buildRelayPresence(heard, graph, contactList, hex, networkId)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * Keyed by both node and network id; no backing node gives an empty map.
     */
    val relayByteFingerprints: StateFlow<Map<String, String>> = currentNodeAndNetworkId
        .flatMapLatest { ids ->
            if (ids == null) flowOf(emptyMap())
            else nodeRepository.observeRelayFingerprints(ids.first, ids.second)
        }
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyMap())

    /**
     * DM threads read a constant empty heard set.
     */
    val channelHeard: StateFlow<ChannelHeard> = if (channelId == null) {
        // Both lists empty.
        MutableStateFlow(ChannelHeard(emptyList(), emptyList()))
    } else {
        // The outer flatMapLatest follows the telemetry flag, the inner one the key, so a change
        // to either re-subscribes to the heard data.
        channelMode.map { it == ChannelMode.TELEMETRY }
            .distinctUntilChanged()
            .flatMapLatest { isTelemetry ->
                conversationKey.flatMapLatest { key ->
                    if (key == null) flowOf(ChannelHeard(emptyList(), emptyList()))
                    else activityRepository.observeChannelHeard(key, isTelemetry)
                }
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, CHAT_FLOW_SHARING, ChannelHeard(emptyList(), emptyList()))
    }

    /**
     * Contact map by id, fed by the contacts collector in init; used for delivery-notice and muted
     * labels.
     */
    private val _contactByIdSnapshot = MutableStateFlow<Map<String, Contact>>(emptyMap())

    /**
     * Mutable working list owned by this instance; only the view-model code writes it.
     */
    private val mutableBuckets: MutableList<ActivityBucket> = ArrayList()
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
    private val _activityItems = MutableStateFlow<List<ChatItem>>(emptyList())
    /**
     * Read-only view of the activity items.
     */
    val activityItems: StateFlow<List<ChatItem>> = _activityItems.asStateFlow()

    /**
     * Working list for traceroute items.
     */
    private val mutableTracerouteItems: MutableList<ChatItem> = ArrayList()
    /**
     * Merged into the chat items.
     */
    private val _tracerouteItems = MutableStateFlow<List<ChatItem>>(emptyList())
    /**
     * LinkedHashMap keeps entries in insertion order, one value per contact id.
     */
    private val pendingOutboundByContact: MutableMap<String, String> = LinkedHashMap()

    /**
     * Working list for ping items.
     */
    private val mutablePingItems: MutableList<ChatItem> = ArrayList()
    /**
     * Merged into the chat items.
     */
    private val _pingItems = MutableStateFlow<List<ChatItem>>(emptyList())
    /**
     * Keyed by contact id in insertion order.
     */
    private val pendingPingsByContact: MutableMap<String, String> = LinkedHashMap()

    /**
     * Working list for outbound activity items.
     */
    private val mutableOutboundActivityItems: MutableList<ChatItem> = ArrayList()
    /**
     * Merged into the chat items.
     */
    private val _outboundActivityItems = MutableStateFlow<List<ChatItem>>(emptyList())

    /**
     * Working list for inbound directed items.
     */
    private val mutableInboundDirectedItems: MutableList<ChatItem> = ArrayList()
    /**
     * Merged into the chat items.
     */
    private val _inboundDirectedItems = MutableStateFlow<List<ChatItem>>(emptyList())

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
                val yourLabel = nodeLabelOf(event.nodeId) ?: "Your node"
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
    private val mutedLabels: Flow<List<String>> = combine(nodeManager.mutedContactIds, _contactByIdSnapshot) { muted, contactById ->
        muted.mapNotNull { contactById[it]?.shortLabel }
    }.distinctUntilChanged()

    /**
     * The eight inputs reach mergeChatItems as one array in this order, so reordering the
     * arguments changes what each index holds. conflate skips intermediate merges when the
     * downstream falls behind.
     */
    private val _mergedChatItems: StateFlow<List<ChatItem>> = combine(
        messages,
        activityItems,
        _tracerouteItems,
        _outboundActivityItems,
        _inboundDirectedItems,
        _pingItems,
        deliveryNoticeItems,
        mutedLabels,
    ) { values -> mergeChatItems(values) }
        .conflate()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, CHAT_FLOW_SHARING, emptyList())

    /**
     * Merged items with stale activity groups pruned: a group without muted
     * messages is dropped when it is older than two hours or when five newer
     * items already follow it.
     */
    private val _allChatItems: StateFlow<List<ChatItem>> = combine(_mergedChatItems, _nowTick) { items, now ->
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
     * The tick is not read in the body; it only re-runs the filter each minute.
     */
    val chatItems: StateFlow<List<ChatItem>> = combine(_allChatItems, _displayCutoffMs, _nowTick) { items, cutoff, _ ->
        items.filter { it.timestampMs >= cutoff }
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
    private val _hasNewMessages = MutableStateFlow(false)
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
                    // Suspends until a message list contains the id.
                    messages.first { list -> list.any { it.id == id } }
                }
                // Only a message that actually loaded is revealed.
                if (loaded != null) {
                    // Runs only after the target message appeared in the list.
                    revealMessage(id)
                }
            }
        }
        // Feeds onMessagesChanged for every message list.
        viewModelScope.launch {
            // Guards the collector against exceptions.
            try {
                // collect handles each list fully before the next.
                messages.collect { list -> onMessagesChanged(list) }
            } catch (e: CancellationException) {
                // Rethrown so scope cancellation still stops the collector.
                throw e
            } catch (e: Exception) {
                // Any other exception is printed and ends this collector; later lists are not
                // processed.
                println("ChatVM messages collector failed: ${e.message}")
            }
        }
        // Feeds onActivityRecords for every record list.
        viewModelScope.launch {
            try {
                // collectLatest cancels onActivityRecords for older records when newer records
                // arrive.
                activityRecords.collectLatest { records -> onActivityRecords(records) }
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
                // collectLatest lets a newer list replace one still being processed.
                contacts.collectLatest { list ->
                    if (list != previous) {
                        // Recorded before the map is built.
                        previous = list
                        // Duplicate ids keep the last contact, as associateBy does.
                        _contactByIdSnapshot.value = list.associateBy { it.id }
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
    private val _routePromptRequired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val routePromptRequired: SharedFlow<Unit> = _routePromptRequired.asSharedFlow()

    /**
     * Same one-slot buffer as the route prompt.
     */
    private val _connectPromptRequired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val connectPromptRequired: SharedFlow<Unit> = _connectPromptRequired.asSharedFlow()

    /**
     * One-shot prompt event, buffered like the others.
     */
    private val _addChannelPromptRequired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val addChannelPromptRequired: SharedFlow<Unit> = _addChannelPromptRequired.asSharedFlow()

    /**
     * Carries error text.
     */
    private val _addChannelErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)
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
    val cacheWhileDisconnected: StateFlow<Boolean?> = channel.map { it?.assignment?.channelId }
        .distinctUntilChanged()
        .flatMapLatest { id ->
            if (id == null) flowOf<Boolean?>(null) else channelRepository.observeCacheWhileDisconnected(id)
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
    private var duplicateRuns: Map<String, Int> = emptyMap()

    /**
     * Carries APRS action errors as text.
     */
    private val _aprsActionErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val aprsActionErrors: SharedFlow<String> = _aprsActionErrors.asSharedFlow()

    /**
     * Holds constants private to this class.
     */
    private companion object {
        // Used as the initial value of hopLimitOptions, shown until nodeHopLimit first maps.
        val MESHTASTIC_HOP_CHOICES: List<Int> = listOf(0, 1, 7)
    }
}
