/*
 * Retries a direct message with acknowledgement after adding the contact to the node. Cancellation
 * is rethrown, and any other failure marks the send as failed.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import java.util.concurrent.CancellationException

internal suspend fun MeshtasticProtocol.retryAfterKeyPush(contact: Contact, msg: Message, requestId: Long) {
    try {
        addContactToNode(contact)
        // The destination is the message's hex id, or else the contact's, read as base 16. If it
        // cannot be parsed, the destination is 0.
        val destLong = (msg.toHexId
            ?: contact.hexUserId).toLongOrNull(16) ?: 0L
        sendDirectMessage(msg.toHexId
            ?: contact.hexUserId, destLong, msg.body, msg.fromContactId, msg.replyToId, msg.id, wantAck = true, hopLimit = msg.hopStart)
    } catch (e: CancellationException) { throw e } catch (retryEx: Exception) {
        markSendFailed(msg.id, requestId, retryEx.message ?: "transport error")
    }
}
