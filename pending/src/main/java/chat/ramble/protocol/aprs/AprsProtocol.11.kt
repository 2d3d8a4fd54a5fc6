/*
 * Sends outgoing APRS messages for one node. send resolves the active station, cleans and caps the
 * text, takes a message number from the store, and builds the encoded info field plus an optional
 * Ramble reply frame. Under the shared stateMutex it stores a new row and emits it on the events
 * flow, then transmits outside the lock and moves the row to SENT or FAILED.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class AprsProtocol(
    private val nodeId: String,
    private val store: AprsStore,
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long,
    private val _events: MutableSharedFlow<ProtocolEvent>,
    private val stateMutex: Mutex,
) {
    /**
     * Only key 0, the channel conversation, is read here; when it is absent, a new non-direct send
     * fails.
     */
    private var conversationKeys: Map<Int, String> = emptyMap()

    // ── messaging ──

    /**
     * Encodes and transmits one APRS message from the active station.
     *
     * [existingRowId] is the Retry path: reuse the message already in the store with
     * this same row ID instead of inserting a fresh one.
     */
    private suspend fun send(
        addressee: String,
        text: String,
        path: AprsPath,
        direct: Boolean,
        existingRowId: String?,
        replyToId: String?,
        via: List<String>,
        noGate: Boolean,
        oneOff: Boolean,
    ): Result<String> {
        val activeStation = station()
            ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // tx, not activeStation, is what every later step uses: its identity key, its address and
        // each transmission.
        val tx = if (noGate) activeStation.copy(noLocalGate = true) else activeStation
        // Whitespace-only text trims to empty and is rejected on the next line.
        val body = clampToBytes(AprsEncoder.sanitizeMessageText(text).trim(), 67)
        if (body.isEmpty()) return Result.failure(IllegalArgumentException("Nothing to send."))

        // The number is taken before any check that can still fail, so a send that later fails has
        // used a message number anyway.
        val msgNo = store.nextMessageId(tx.identityKey)
        val info = AprsEncoder.message(addressee, body, msgNo)
        val now = clock()
        // For example, nodeId "n1", address "K1ABC", addressee "W2XYZ", msgNo 5 and now 1000 give
        // "n1:aprs:K1ABC>W2XYZ:5:1000".
        val rowId = existingRowId ?: "$nodeId:aprs:${tx.address.text}>$addressee:$msgNo:$now"
        var message = Message(
            id = rowId,
            channelId = null,
            dmContactId = null,
            nodeId = nodeId,
            senderNode = Contact.aprsId(tx.address.text),
            isOutgoing = true,
            body = body,
            replyToId = replyToId,
            timestamp = now,
            viaOneOff = path.hopStartCode.takeIf { oneOff },
            sendState = SendState.SENDING,
            dmAddressee = addressee.takeIf { direct },
        )
        // a reply reference goes out as a separate Ramble frame; in a DM only
        // when the addressee is a Ramble station.
        val replyRef = replyToId?.let { AprsRowRef.of(it) }
        // The frame carries the same msgNo as the main message; channel sends always attach it
        // when replying.
        val replyExtension = replyRef
            ?.takeIf { !direct || isRambleStation(addressee) }
            ?.let { RambleFrame.Extension(msgNo, it, null) }
        val rambleInfo = replyExtension?.let { RambleFrame.encode(it) }

        stateMutex.withLock {
            // On Retry the row already exists, so nothing is inserted or emitted; only
            // rememberEcho runs.
            if (existingRowId == null) {
                if (direct) {
                    message = message.copy(dmContactId = Contact.aprsId(addressee))
                    store.insertDirectMessage(message, Contact.aprsId(addressee))
                    _events.emit(ProtocolEvent.MessageReceived(message))
                } else {
                    // the channel conversation is keyed at 0
                    val channelId = conversationKeys[0]
                        ?: return Result.failure(IllegalStateException("This node has no APRS network."))
                    message = message.copy(channelId = channelId)
                    store.insertChannelMessage(message, channelId)
                    _events.emit(ProtocolEvent.MessageReceived(message))
                }
            }
            // This runs under the lock for both new and retried rows, before anything is
            // transmitted.
            rememberEcho(info, rowId, now)
        }
        // Transmission happens after the lock is released, so the mutex is not held while sending.
        try {
            val raw = transmit(tx, path, info, via)
            // Only the main frame's raw packet is saved; the reply frame's is not.
            store.saveRawPacket(rowId, raw, clock())
            if (rambleInfo != null) transmit(tx, path, rambleInfo, via)
            store.updateSendState(rowId, SendState.SENT, clock())
            if (direct) {
                // Retries are armed only for direct messages, and only after the row is marked
                // SENT.
                armRetries(PendingDm(rowId, addressee, info, path, via), msgNo)
            }
            return Result.success(rowId)
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the FAILED update finish inside a cancelled coroutine; the
            // rethrow then keeps the cancellation going.
            withContext(NonCancellable) { store.updateSendState(rowId, SendState.FAILED, null, "Not sent") }
            throw cancelled
        } catch (e: Exception) {
            // Any other exception marks the row FAILED, using its message or "Not sent".
            store.updateSendState(rowId, SendState.FAILED, null, e.message ?: "Not sent")
            return Result.failure(e)
        }
    }

}
