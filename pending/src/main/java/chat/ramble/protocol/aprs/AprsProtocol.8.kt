/*
 * Sends a text message to an APRS hashtag channel and tracks it as a stored row. The body is
 * sanitized, trimmed and clamped, then encoded as a RambleFrame under a message id. Under
 * stateMutex, the row is inserted (and announced on the events flow) or reset to SENDING, and the
 * frame bytes are registered for echo matching. Only after that is the frame transmitted. The row
 * then ends as SENT or FAILED, and the caller gets a Result with the row id or the error.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The hashtag send path of AprsProtocol: it stores an outgoing channel message, marks it as
// sending, transmits it and records the result.
// Members used here and declared elsewhere in the class:
//   private fun rememberEcho(info: ByteArray, rowId: String, now: Long)
//   suspend fun transmit(station: AprsTxStation, path: AprsPath, bs: ByteArray, list: List<*>? = null): String
//   private fun clampToBytes(text: String, maxBytes: Int): String
class AprsProtocol internal constructor(
    private val nodeId: String,
    private val store: AprsStore,
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // There is no replay and 64 slots of extra buffer that drop the oldest entry, so emit never
    // suspends. A subscriber that lags loses the oldest events, and events emitted with no
    // subscriber are gone.
    private val _events = MutableSharedFlow<ProtocolEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // In this code the lock guards the row insert or update together with rememberEcho.
    private val stateMutex = Mutex()

    // -- Outbound -------------------------------------------------------------------

    /** Send a message to an APRS hashtag channel. Returns the row id. */
    private suspend fun sendHashtag(
        channel: AprsHashtagChannel,
        text: String,
        path: AprsPath,
        replyToId: String?,
        existingRowId: String? = null,
        // Sends this message from a no-gate copy of the station. Defaults off.
        noGate: Boolean = false,
        // Stamps the message with the hop start code of its path.
        oneOff: Boolean = false,
        ): Result<String> {
        // Without a station nothing is stored and no message id is consumed.
        val s = station()
            ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // noGate changes only this send's copy; the station returned by station() stays unchanged.
        val tx = if (noGate) s.copy(noGate = true) else s
        // The limit is 180 bytes, not characters, and trimming happens before clamping.
        val body = clampToBytes(RambleFrame.sanitizeText(text).trim(), 180)
        // This check runs before nextMessageId, so empty input never uses up an id.
        if (body.isEmpty()) return Result.failure(IllegalArgumentException("Nothing to send."))
        // A resend reuses the message id the row already carries.
        val resentMessageId = existingRowId?.let { AprsRowRef.of(it)?.messageId }
        // A fresh id is drawn per identityKey, also when an existing row id doesn't parse.
        val messageId = resentMessageId ?: store.nextMessageId(tx.identityKey)
        val now = clock()
        // The frame carries the channel, the message id, the reply reference and the body.
        val data =
            RambleFrame.encode(RambleFrame.ChannelMessage(channel.channelId, messageId, replyToId?.let { AprsRowRef.of(it) }, body))
        // For example, nodeId n1, address X-1, channel ham, message id 12 and now 1000 give
        // n1:aprs:X-1>#ham:12:1000.
        val id = existingRowId
                ?: "$nodeId:aprs:${tx.address.text}>#${channel.channelId}:$messageId:$now"
        val msg = Message(
            id = id,
            conversationKey = channel.conversationKey,
            senderKey = nodeId,
            senderName = Contact.aprsId(tx.address.text),
            isMine = true,
            text = body,
            replyToId = replyToId,
            sentAtMillis = now,
            // Only a one-off send records the hop start code of its path.
            hopStartCode = if (oneOff) path.hopStartCode else null,
            sendState = SendState.SENDING,
        )
        // Remember the exact bytes before they reach the wire, so an echo of this send is recognised.
        stateMutex.withLock {
            // A retry re-transmits under the row's own id rather than inserting a duplicate;
            // a fresh send inserts the row and announces it.
            if (existingRowId != null) store.updateSendState(id, SendState.SENDING, null)
            else {
                store.insertChannelMessage(msg, channel.conversationKey)
                _events.emit(ProtocolEvent.MessageReceived(msg))
            }
            rememberEcho(data, id, now)
        }
        return try {
            // The returned packet string is kept with the row as its raw packet.
            val packet = transmit(tx, path, data)
            store.saveRawPacket(id, packet, clock())
            // The clock is read again here, so the SENT time can differ from sentAtMillis.
            store.updateSendState(id, SendState.SENT, clock())
            Result.success(id)
        } catch (e: CancellationException) {
            // The row must not stay in SENDING when the send is cancelled.
            withContext(NonCancellable) {
                // NonCancellable lets this suspending write run even though the coroutine is
                // already cancelled.
                store.updateSendState(id, SendState.FAILED, null, "Not sent")
            }
            throw e
        } catch (e: Exception) {
            // The reason rides along so the failed row can say why it failed.
            store.updateSendState(id, SendState.FAILED, null, e.message ?: "Not sent")
            // Ordinary errors are returned rather than thrown, and the row stays FAILED for a
            // later resend.
            Result.failure(e)
        }
    }
}
