/*
 * Backs one chat screen, either a channel or a direct conversation chosen by the navigation
 * arguments, by merging stored messages with locally created ping items into one time-ordered
 * list. Messages arrive from the message repository as a StateFlow; pings live in an in-memory
 * list republished through a separate flow, and both are combined with the channel slot and a
 * display cutoff. Sending a ping resolves the contact, picks the node and slot, records a pending
 * ping item, sends through the node's Meshtastic protocol and then launches a follow-up. Failures
 * on these paths go to the debug log rather than being thrown.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.CancellationException

/**
 * Needs Screen.CHANNEL_ID_ARG or Screen.CONTACT_ID_ARG in savedStateHandle to show anything; with
 * neither, messages stay empty and sendPing only writes a log entry.
 */
class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val nodeManager: NodeManager,
    private val debugLog: DebugLogManager,
    savedStateHandle: SavedStateHandle,
) : BaseViewModel() {
    /**
     * Both ids are read once at construction and either may be null; when both are set, the
     * channel id decides the message flow and the ping route.
     */
    private val channelId: String? = savedStateHandle.get<String>(Screen.CHANNEL_ID_ARG)
    private val dmContactId: String? = savedStateHandle.get<String>(Screen.CONTACT_ID_ARG)

    /**
     * The channel id is checked first, so a channel screen never reads DM messages.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves.
     */
    private val messages: StateFlow<List<Message>> = when {
        channelId != null -> messageRepository.getMessagesForChannel(channelId)
        dmContactId != null -> messageRepository.getMessagesForContact(dmContactId, ownPublicKey)
        else -> kotlinx.coroutines.flow.MutableStateFlow(emptyList())
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

    /**
     * Ping items of this conversation, in the order they were added.
     * [_pingItems] publishes a snapshot of this list.
     */
    private val mutablePingItems: MutableList<ChatItem.Ping> = mutableListOf()
    /**
     * Assigned a fresh copy via toList, so each change is a new value the StateFlow emits and
     * collectors never see the list mutate under them.
     */
    private val _pingItems = MutableStateFlow<List<ChatItem.Ping>>(emptyList())

    /**
     * Id of the pending outbound ping item, keyed by the contact id it was sent to.
     */
    private val pendingPingsByContact: MutableMap<String, String> = mutableMapOf()

    // Contact action that waits for the user's confirmation.
    private val _pendingContactAction = MutableStateFlow<PendingContactAction?>(null)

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
                // In a DM the route is left to dispatchContactAction: autoSend sends at once,
                // while confirm only stores a SendPing action in _pendingContactAction for the
                // user to accept.
                dispatchContactAction(
                    contact = contact,
                    purpose = ContactRoutePurpose.PING,
                    autoSend = { sendPingAction(contact) },
                    confirm = { _pendingContactAction.value = PendingContactAction.SendPing(toContactId) },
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
    private suspend fun performPingSend(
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
            sentPacketId = null,
            forContactId = contact.id,
            responseRoute = TracerouteStatus.PENDING,
            sendFromName = nodeLabelOf(nodeId),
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
                sendingChannelIndex = channelIndex,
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
            performPingSendFollowUp(contact)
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
            nodeName = node?.shortName ?: "",
            direction = DebugLogEntry.Direction.OUT,
            summary = "traceroute: $summary",
        )
    }

    // State for unread message handling
    private val _hasNewMessages = MutableStateFlow(false)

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
                        nodeName = "",
                        direction = DebugLogEntry.Direction.EVENT,
                        summary = "markChannelRead failed: ${e.message}",
                    )
                }
            }
        }
    }

    private var lastSeenCount: Int = 0

    /**
     * Cutoff below which chat items are hidden. Backed by a MutableStateFlow
     * so [_allChatItems] re-evaluates when [loadOlderMessages] moves it back.
     */
    private val _displayCutoffMs = MutableStateFlow(0L)

    /**
     * Re-runs whenever any of the four inputs changes, including a cutoff move from
     * loadOlderMessages. sortedBy is stable, so a message and a ping with the same timestamp keep
     * the message first.
     */
    private val _allChatItems = combine(
        messages,
        _pingItems,
        channel,
        _displayCutoffMs,
    ) { msgs, pings, slot, cutoff ->
        val msgItems = msgs.filter { it.timestampMs >= cutoff }.map { msg ->
            ChatItem.Bubble(
                id = msg.id,
                timestampMs = msg.timestampMs,
                senderName = msg.senderName,
                text = msg.text,
                isOutgoing = msg.isOutgoing,
                senderKey = msg.senderKey,
            )
        }
        // In a channel, pings come from mutablePingItems and are kept only if they have no sender
        // label or were sent from the node now in this channel's slot; in a DM the published
        // snapshot is filtered by time alone.
        val pingItems = if (channelId != null) {
            mutablePingItems.filter { item ->
                item.timestampMs >= cutoff &&
                    (item.sendFromName == null || item.sendFromName == slot?.node?.shortName)
            }
        } else {
            pings.filter { it.timestampMs >= cutoff }
        }
        (msgItems + pingItems).sortedBy { it.timestampMs }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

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
        val latestBeforeCutoff = (messages.value.map { it.timestampMs } + _pingItems.value.map { it.timestampMs })
            .filter { it < current }
            .maxOrNull()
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

    companion object {
        /**
         * Scope for `markChannelRead` calls fired from [scrolledToBottom],
         * shared by every ChatViewModel instance. The SupervisorJob keeps one
         * failed call from cancelling the others.
         */
        private val readMarkScope: CoroutineScope =
            CoroutineScope(
                Dispatchers.Default +
                    SupervisorJob(),
            )
    }
}
