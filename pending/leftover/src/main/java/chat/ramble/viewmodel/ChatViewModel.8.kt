/*
 * Drives one chat screen, either a channel (channelId) or a direct conversation (dmContactId).
 * sendMessage cleans the text, takes the reply target, then in a coroutine sends through whichever
 * protocol handlers the node offers, or hands a DM to dispatchContactAction, which may keep it as
 * a pending contact action. Tapped channel tokens either open a known chat through
 * pendingChatNavigation or emit an add-channel prompt carrying a free live slot. The prompt and
 * error SharedFlows are the channel through which results reach the UI.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Message
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.protocol.aprs.AprsPath
import chat.ramble.util.EmojiShortcodes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * sendMessage checks channelId before dmContactId, so the channel wins if both are set, and sends
 * do nothing if neither is.
 */
class ChatViewModel(
    private val channelId: String? = null,
    private val dmContactId: String? = null,
    private val nodeManager: NodeManager,
    private val nodeRepository: NodeRepository,
    private val contactRepository: ContactRepository,
    private val pendingChatNavigation: PendingChatNavigation,
    private val affordanceHints: AffordanceHints,
) : BaseViewModel() {

    /**
     * Read by onChannelTokenTapped for the node's protocol, its id and the slots already in use.
     */
    private val nodeSlotInfo: StateFlow<NodeSlotInfo>
    /**
     * Maps a channel token to the slot value passed to pendingChatNavigation.request.
     */
    private val channelTokenLookup: StateFlow<Map<String, String>>

    /**
     * The message being replied to; each send takes it and clears it.
     */
    private val _replyTarget = MutableStateFlow<Message?>(null)

    private val _pendingContactAction: MutableStateFlow<PendingContactAction?>
    val pendingContactAction: StateFlow<PendingContactAction?>

    val routePromptRequired: SharedFlow<ContactRoutePrompt>
    val connectPromptRequired: SharedFlow<ConnectPrompt>
    val addChannelPromptRequired: SharedFlow<AddChannelPrompt>
    val addChannelErrors: SharedFlow<String>

    /**
     * Takes APRS send failures via tryEmit, which never suspends; its Boolean result is ignored.
     */
    private val _aprsActionErrors: MutableSharedFlow<String>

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
                        channelSlot = assignment.slotIndex,
                        text = trimmed,
                        replyId = replyTo?.id,
                        senderContactId = myContactId,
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
                        proceed = { sendDmContact(contact, trimmed, replyTo, hopLimit, aprsPath) },
                        reAttempt = { _pendingContactAction.value = PendingContactAction.SendDm(dmContactId, trimmed, replyTo?.id, hopLimit) },
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; every other failure is
                // dropped without a message.
                if (e is CancellationException) throw e
            }
        }
    }

    fun connectRoute(prompt: ConnectPrompt) {
        viewModelScope.launch {
            // Connects the prompt's node; the call's result is not checked.
            nodeManager.connect(prompt.nodeId)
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
            val nodeId = info.nodeId ?: return@launch
            val slot = liveSlotFor(nodeId, info.usedSlots) ?: return@launch
            // Emitted only when the node is known and supports live channels.
            _addChannelPromptRequired.emit(AddChannelPrompt(protocol, token, slot))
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

}
