/*
 * Sends a MeshCore direct message. It builds and clips the on-air text, frames it, stores a
 * SENDING row and emits it as an event. It then queues the send with its frame, tracks it for
 * repeat matching, indexes it for reactions and transmits it. All shared state here is read and
 * changed only under stateMutex.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import chat.ramble.util.takeUtf8Bytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository
) {

    private companion object

    private val framer = MeshCoreFramer()
    /**
     * The whole of sendDirectMessage runs under this lock, so pendingSends and pendingDmRepeats
     * are never changed by two sends at once.
     */
    private val stateMutex = Mutex()

    /**
     * With no replay and a 512-slot buffer, emit suspends only when the buffer is full, and
     * collectors see only events emitted after they subscribe.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(
        replay = 0,
        extraBufferCapacity = 512
    )

    /**
     * While this is empty, sendDirectMessage skips repeat tracking, because it needs this key's
     * first byte.
     */
    private var myPublicKey: ByteArray = ByteArray(0)

    /**
     * Sends are appended at the tail in the order they are made.
     */
    private val pendingSends = ArrayDeque<PendingSend>()

    private val pendingDmRepeats = mutableListOf<PendingDmRepeat>()

    /**
     * Keeps the exact framed bytes with the contact id, so the same frame can be sent again
     * without rebuilding it.
     */
    private class DmRecovery(
        val contactId: String,
        val frame: ByteArray
    )

    suspend fun sendDirectMessage(
        toPubkey: ByteArray,
        toHexId: String,
        text: String,
        fromContactId: String,
        replyToId: String?
    ): Unit = withContext(Dispatchers.Default) {
        stateMutex.withLock {
            // Integer division drops the milliseconds, so 5_999 ms becomes 5 s.
            val nowSec = (currentTimeMs() / 1000L).toInt()
            // Build the on-air body (quoting the parent when it is known), then clip it to
            // 160 UTF-8 bytes before framing. The stored row keeps the typed text.
            val bodyText = replyToId?.let { rid ->
                messageRepository.getById(rid)?.let { parent ->
                    val parentTsSec = ((parent.nodeTimestampMs ?: parent.timestampMs) / 1000L).toInt()
                    // The quote uses the parent's node timestamp when present, else its local one.
                    // If the parent row is not found, the plain typed text is sent.
                    MeshCoreReactionParser.buildReplyText(text, parent.body, parentTsSec)
                }
            } ?: text
            val onAirBody = bodyText.takeUtf8Bytes(160)
            val frame = framer.buildSendContactTextMessage(toPubkey, onAirBody, nowSec)
            // DM contact id is derived from the recipient's public key.
            val dmContactId = Contact.idFromPublicKey(toPubkey)
            val scopeContactId = applyDmScope(dmContactId)
            val nowMs = currentTimeMs()
            // targetPeerId drops a leading "!" and lowercases, so "!A1B2" becomes "a1b2".
            val sent = Message(
                id = "$nodeId:dm:out:$nowMs",
                sourceNodeId = null,
                destinationNodeId = dmContactId,
                currentNodeId = nodeId,
                senderId = fromContactId,
                isFromUs = true,
                body = text,
                parentNodeId = replyToId,
                timestampMs = nowMs,
                isRead = true,
                sendState = SendState.SENDING,
                scopeId = scopeContactId,
                targetPeerId = toHexId.removePrefix("!").lowercase()
            )
            // The row is stored before the event is emitted and before transmission, so it exists
            // in SENDING state even if the frame is never sent.
            messageRepository.insertAndTrimDm(sent, dmContactId)
            _events.emit(ProtocolEvent.MessageReceived(sent))
            pendingSends.addLast(
                PendingSend(
                    messageId = sent.id,
                    kind = PendingSend.Kind.CONTACT_DM,
                    dmRecovery = DmRecovery(dmContactId, frame)
                )
            )
            if (toPubkey.isNotEmpty() && myPublicKey.isNotEmpty()) {
                val cutoff = nowMs
                // Entries more than 120 s old are dropped. An entry sent 120_001 ms ago goes, one
                // sent exactly 120_000 ms ago stays.
                pendingDmRepeats.removeAll { cutoff - it.sentAtMs > 120_000L }
                pendingDmRepeats.add(
                    PendingDmRepeat(
                        messageId = sent.id,
                        destByte = toPubkey[0],
                        srcByte = myPublicKey[0],
                        sentAtMs = nowMs
                    )
                )
                // Caps the list at 200 entries by dropping the oldest first.
                while (pendingDmRepeats.size > 200) {
                    pendingDmRepeats.removeAt(0)
                }
            }
            indexDmMessageForReactions(dmContactId, text, nowSec, sent.id)
            // Only when the frame is sent is the attempt count set to 1 and retries armed. Retries
            // use the clipped text and the same node timestamp.
            if (sendMessageFrame(frame, sent.id)) {
                messageRepository.updateTxAttempts(sent.id, 1)
                armDmRetries(
                    DmRetry(
                        messageId = sent.id,
                        contactId = dmContactId,
                        toPubkey = toPubkey,
                        onAirText = onAirBody,
                        nodeTimestampSec = nowSec
                    )
                )
            }
        }
    }

}
