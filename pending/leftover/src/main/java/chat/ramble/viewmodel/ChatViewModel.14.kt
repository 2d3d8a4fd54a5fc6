/*
 * Backs one chat screen, optionally tied to a DM contact id, with a reply target for the composer
 * and a key-conflict flow. keyConflictChoice turns a KEY_CONFLICT notice into a card with one
 * option per candidate contact, read from the contact repository. The id chosen from that card
 * goes to useKeyAndResend, which runs in viewModelScope, loads the message and the contact, pushes
 * the contact to the message's node, and resends the message.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.message.DeliveryEventKind
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Message
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.util.ContactKeyChange
import chat.ramble.util.PublicKeyDisplay
import chat.ramble.util.currentTimeMs
import chat.ramble.util.relativeTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ChatViewModel(
    private val dmContactId: String?,
    private val nodeManager: NodeManager,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) : BaseViewModel() {

    /**
     * Starts null, meaning the composer has no reply target.
     */
    private val _replyTarget = MutableStateFlow<Message?>(null)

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

}
