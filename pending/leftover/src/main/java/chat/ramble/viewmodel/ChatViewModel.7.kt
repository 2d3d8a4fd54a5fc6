/*
 * Exposes one open conversation as StateFlows built from the node manager, preferences and
 * repositories: a channel when channelId is set, otherwise a DM with dmContactId. The filtered
 * message list feeds the deduplicated chat items, mention recents, the unread flag and the
 * older-history flag. The current network id comes from the active node slot, or from the
 * preferred network when the slot has none. It drives the presence, byte-fingerprint and
 * channel-heard flows through flatMapLatest, so a network change drops the old subscription.
 * Revealing a message first moves _displayCutoffMs back, then sets _scrollRequest, which the list
 * handles and clears with consumeScrollRequest.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.PinnedStack
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.util.EmojiShortcodes
import chat.ramble.util.MessageDuplicates
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Either channelId or dmContactId selects the mode, and channelId wins when both are set. When
 * both are null, every message-derived flow stays empty.
 */
class ChatViewModel(
    private val channelId: String?,
    private val dmContactId: String?,
    private val nodeManager: NodeManager,
    prefs: Prefs,
    private val contactPinRepository: ContactPinRepository,
    networkPresenceRepository: NetworkPresenceRepository,
    private val pendingChatNavigation: PendingChatNavigation,
    private val positionHistoryRepository: PositionHistoryRepository,
) : BaseViewModel() {

    // ── Channel vs DM mode ───────────────────────────────────────────────

    /** Key of the open conversation; pinned-stack visibility is stored per key. */
    private val conversationKey = MutableStateFlow<String?>(channelId ?: dmContactId)

    /**
     * Eagerly starts collecting at construction in viewModelScope and keeps collecting for the
     * view model's lifetime. Every emission from nodeManager.messages is refiltered, and the
     * filter keeps the upstream order.
     */
    val messages: StateFlow<List<Message>> = nodeManager.messages.map { all ->
        if (channelId != null) all.filter { it.channelId == channelId }
        else if (dmContactId != null) all.filter { it.contactId == dmContactId }
        else emptyList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * composeBudget reads this synchronously, and maxMessageLength uses it for its initial value,
     * so both see the slot as it is at call time.
     */
    private val nodeSlotInfo: StateFlow<NodeSlotInfo> = nodeManager.activeSlotInfo
    val floodPositionPrecision: StateFlow<String?> = prefs.floodPositionPrecision
    val txEnabled: StateFlow<Boolean> = prefs.txEnabled
    val isConnected: StateFlow<Boolean> = nodeManager.isConnected
    val networkColorArgb: StateFlow<Int?> = nodeManager.networkColorArgb

    /** Max message text length for the active node. */
    val maxMessageLength: StateFlow<Int> = nodeSlotInfo
        .map { it.maxMessageLength }
        .stateIn(viewModelScope, SharingStarted.Eagerly, nodeSlotInfo.value.maxMessageLength)

    // Falls back to the user's last picked network when the node slot
    // reports none.
    val currentNetworkId: StateFlow<String?> = combine(
        prefs.currentNetwork, nodeSlotInfo,
    ) { networkCode, slot -> slot.networkId ?: networkCode }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Holds only contact keys, sized to the list for quick membership checks, and is rebuilt on
     * every contacts emission.
     */
    val currentNetworkContactIds: StateFlow<Set<String>> =
        nodeManager.activeContacts
            .map { list -> list.mapTo(HashSet(list.size)) { it.key } as Set<String> }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val contacts: StateFlow<List<Contact>> = nodeManager.activeContacts

    /**
     * The lazy delegate builds and starts this flow on first access, not at construction.
     * flatMapLatest cancels the previous key's observation when the key changes, and a null key
     * yields an empty list.
     */
    val pinnedStacks: StateFlow<List<PinnedStack>> by lazy {
        conversationKey
            .flatMapLatest { key ->
                if (key == null) flowOf(emptyList())
                else contactPinRepository.observeStacks(key)
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    }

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

    val selfContact: StateFlow<Contact> = nodeManager.selfContact

    /** @-mention candidates — see ChatMentions. */
    val mentionCandidates: StateFlow<List<Contact>> = ChatMentions.candidates(contacts)

    /** Recently @-mentioned nodes. */
    val mentionRecents: StateFlow<List<Contact>> = ChatMentions.recents(
        messages = messages,
        candidates = mentionCandidates,
    )

    val neighborGraph: StateFlow<NeighborGraph> = nodeManager.activeNeighborGraph

    /**
     * associateBy keeps the last entry when two rows share a contactId. A null network gives an
     * empty map rather than no emission.
     */
    val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>> = currentNetworkId
        .flatMapLatest { netId ->
            if (netId == null) flowOf(emptyMap<String, ContactNetworkPresence>())
            else networkPresenceRepository.observeForNetwork(netId)
                .map { list -> list.associateBy { it.contactId } }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Per-network relay byte fingerprints, keyed by contact id. */
    val relayByteFingerprints: StateFlow<Map<String, RelayByteFingerprint>> = currentNetworkId
        .flatMapLatest { netId ->
            if (netId == null) flowOf(emptyMap<String, RelayByteFingerprint>())
            else networkPresenceRepository.observeByteFingerprints(netId)
                .map { list -> list.associateBy { it.contactId } }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Emits null both when no network is known and whenever the repository itself emits null.
     */
    val channelHeard: StateFlow<ChannelHeard?> = currentNetworkId
        .flatMapLatest { netId ->
            if (netId == null) flowOf(null)
            else chat.ramble.RambleApp.instance.channelHeardRepository
                .observeForNetwork(netId)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The phone's own position, as last reported by the UI. */
    private val phonePosition = MutableStateFlow<GeoPosition?>(null)

    /**
     * Only the latest position is kept, and each call overwrites the previous one.
     */
    fun setPhonePosition(latitude: Double, longitude: Double) {
        phonePosition.value = GeoPosition(latitude, longitude)
    }

    // ── Chat data ────────────────────────────────────────────────────────

    /**
     * Message timestamps, cached per [messages] snapshot: the cache keys
     * on the list's identity, so it is rebuilt only when a new list is
     * emitted.
     */
    private var cachedMsgTimestamps = LongArray(0)
    private var cachedMsgTimestampsForRef: List<Message>? = null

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

    /** History pagination: only show messages newer than this cutoff. */
    private val _displayCutoffMs = MutableStateFlow(
        System.currentTimeMillis() - 5L * 60_000L,
    )

    /**
     * Built from every messages emission without sampling. revealMessage looks items up here so
     * that it can find messages before the 64 ms sampled chatItems catches up.
     */
    private val _allChatItems: StateFlow<List<ChatItem>> = messages
        .map { MessageDuplicates.buildChatItems(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Text item for [message]; when it has duplicates, their reactions are
     * merged into it and their ids are carried along.
     */
    private fun textItem(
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

    /** [_allChatItems], rebuilt at most every 64 ms. */
    val chatItems: StateFlow<List<ChatItem>> = _allChatItems
        .sample(64)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Pagination + load-more state
    /** `true` when there are messages older than the current cutoff. */
    val hasOlderMessages: StateFlow<Boolean> = combine(messages, _displayCutoffMs) { list, cutoff ->
        val oldestTs = list.firstOrNull()?.timestampMs
        // Treats the first element as the oldest, so it relies on messages being ordered oldest
        // first. With the oldest at 600,000 ms and the cutoff at 700,000 ms, the result is true.
        // An empty list gives false.
        oldestTs != null && oldestTs <= cutoff
    }.stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    /** Whole-chat emptiness, read from the current snapshot. */
    fun hasChatItems(): Boolean = chatItems.value.isNotEmpty()

    // ── Scroll requests ──────────────────────────────────────────────────

    /**
     * "Scroll to this message" request: holds a message ID for the list to
     * scroll to. Consumers call [consumeScrollRequest] after handling it.
     */
    private val _scrollRequest = MutableStateFlow<String?>(null)
    val scrollRequest: StateFlow<String?> = _scrollRequest.asStateFlow()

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

    private val _replyTarget = MutableStateFlow<chat.ramble.domain.model.Message?>(null)
    val replyTarget: StateFlow<Message?> = _replyTarget.asStateFlow()

    /**
     * True when at least one message in this conversation is unread, and false for an empty list.
     */
    val hasNewMessages: StateFlow<Boolean> = messages
        .map { list -> list.any { it.isUnread } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val dmRetries: StateFlow<Map<String, DmRetryStatus>> = nodeManager.dmRetries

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
}
