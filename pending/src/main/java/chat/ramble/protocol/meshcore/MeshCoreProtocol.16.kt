/*
 * Sends MeshCore channel text and records each send locally. One send runs under the state mutex:
 * it builds the wire text, fits it to the channel limit, picks a live or plain frame and flood
 * scope, and stores a SENDING message that is also emitted as an event. The send is then queued in
 * the pending list and registered for reaction and repeat matching. Finally the frame is written
 * and the retry job is armed. The mutex guards the shared device name, pending queue and framer.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import chat.ramble.util.takeUtf8Bytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
) {

    /**
     * With no replay or buffer, emit suspends until every current subscriber has taken the event,
     * and returns at once when there are none.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>()

    private val framer = MeshCoreFramer()
    private val stateMutex = Mutex()

    /** Name the radio reports for itself; receivers prefix channel text with "<name>: ". */
    private var myDeviceName: String = ""

    /**
     * Holds sends in the order their frames were written; the lock makes queue order match write
     * order.
     */
    private val pendingSends = ArrayDeque<PendingSend>()

    /** Result of building a live channel send: the frame to transmit (null when it
     *  could not be built, with [failure] giving the reason) and its flood scope. */
    private class LiveFrame(val frame: ByteArray?, val failure: String?, val scope: String)

    /**
     * MeshCore clients need the payload room reduced by the "<nodeName>: " prefix
     * that receivers prepend when displaying the message.
     */
    suspend fun sendChannelMessage(
        channelIndex: Int,
        text: String,
        fromContactId: String?,
        replyToId: String?,
    ) = withContext(Dispatchers.Default) {
        // Everything below runs under the lock, including the event emit, so a slow collector
        // delays other sends.
        stateMutex.withLock {
            val timestampSec = (currentTimeMs() / 1000L).toInt()
            // A reply is sent in MeshCore's quoted form, dated by the original's node
            // timestamp when known; without the original the plain text is sent.
            val replyTo = replyToId?.let { messageRepository.getById(it) }
            val wireText = replyTo?.let {
                // Uses the original's node timestamp when present, else its local timestamp, both
                // in seconds.
                val replySec = ((it.nodeTimestampMs
                    ?: it.timestampMs) / 1000L).toInt()
                // A reply whose original is not in the repository keeps the plain text.
                MeshCoreReactionParser.buildReplyText(text, it.body, replySec)
            } ?: text
            // Keep the prefixed text within the 160-byte channel text limit.
            val truncatedText = wireText.takeUtf8Bytes(
                (160 - "$myDeviceName: ".encodeToByteArray().size).coerceAtLeast(0),
            )
            // If the slot has no conversation, the send stops here: nothing is stored, emitted or
            // transmitted.
            val conversationKey = conversationKeyForSlot(channelIndex) ?: return@withContext
            // Live channels supply their own frame and flood scope; otherwise a plain
            // channel text frame is sent with the conversation's flood scope.
            val live = if (LiveChannels.isLive(channelIndex)) {
                liveGroupText(channelIndex, truncatedText, timestampSec, conversationKey)
            } else {
                null
            }
            // A live frame that could not be built (null) falls back to a plain channel frame
            // here. The failure check below still marks that send failed before anything is
            // written.
            val frame = live?.frame
                ?: framer.buildSendChannelTextMessage(
                    channelIndex = channelIndex,
                    text = truncatedText,
                    timestampSec = timestampSec,
                )
            // The live scope takes priority; otherwise the scope comes from the conversation.
            val floodScope = live?.scope ?: applyFloodScope(conversationKey)
            val nowMs = currentTimeMs()
            // For example, node "n1", channel 2 and nowMs 5000 give "n1:ch2:out:5000".
            val messageId = "${nodeId}:ch${channelIndex}:out:${nowMs}"
            // Optimistic log entry so the UI reflects the send immediately.
            val message = Message(
                id = messageId,
                conversationKey = conversationKey,
                fromNodeId = nodeId,
                toNodeId = fromContactId,
                isOutgoing = true,
                body = text,
                replyToId = replyToId,
                timestampMs = nowMs,
                isRead = true,
                sendState = SendState.SENDING,
                messageHash = null,
                floodScope = floodScope,
            )
            // Stores the untruncated text as the body, so the local copy can be longer than what
            // was sent.
            messageRepository.insertAndTrimChannel(message, conversationKey)
            _events.emit(ProtocolEvent.MessageReceived(message))
            // A live send without a frame cannot be transmitted; mark the row failed
            // with the reason instead of leaving it "sending".
            if (live != null && live.frame == null) {
                // The failed row is never queued, indexed or retried.
                messageRepository.updateSendState(
                    message.id, SendState.FAILED, emptyList(), null, null, live.failure,
                )
                return@withContext
            }

            pendingSends.addLast(PendingSend(message.id, PendingSend.Kind.CHANNEL))
            // Index the sent message for reactions and replies; skipped until the
            // radio has reported its device name.
            if (myDeviceName.isNotEmpty()) {
                // Indexed with the untruncated text, while the repeat tracking below uses the
                // truncated wire text.
                indexChannelMessageForReactions(
                    channelIndex, text, timestampSec, message.id,
                )
            }
            // Track the send so repeats of it heard on the mesh can be matched.
            registerPendingRepeat(channelIndex, truncatedText, timestampSec, message.id)
            // Record the first transmit attempt once the frame was written.
            if (sendMessageFrame(frame, message.id)) {
                // Only a successful write counts as attempt one, but retries are armed whether or
                // not the write succeeded.
                messageRepository.updateTxAttempts(message.id, 1)
            }

            // Arm the per-channel retry job for this send.
            armChannelRetries(message.id, channelIndex, conversationKey, truncatedText, timestampSec)
        }
    }

}
