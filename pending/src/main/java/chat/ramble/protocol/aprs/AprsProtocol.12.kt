/*
 * Tracks direct messages this station sends until an ack or reject settles them, answers messages
 * addressed to us with rate-limited acks, and matches digipeated repeats of sent frames back to
 * their rows. armRetries puts a PendingDm into pendingDms and launches a coroutine that resends it
 * on a fixed schedule; settleDm takes it out, cancels that coroutine, clears the retry board and
 * writes the outcome to the store. rememberEcho stores each sent payload, and markRepeated looks
 * incoming frames up by payload to record relays and paths. While protocolScope is null, retries
 * and acks do nothing.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * APRS messaging: direct-message retries, acks and digipeated echoes of what we sent.
 */
class AprsProtocol(
    private val store: AprsStore,
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long,
    private val isActiveRadio: suspend () -> Boolean,
    private val retryBoard: DmRetryBoard,
) {

    /**
     * Read only when a delivery records the outbound route; while null, no route is recorded.
     */
    private var networkId: String? = null
    /**
     * Retry and ack coroutines run here, so while it is null both armRetries and sendAck return
     * early.
     */
    private var protocolScope: CoroutineScope? = null
    /** Guards writes to [pendingDms] when retries are armed. */
    private val stateMutex = Mutex()
    /** Raw TNC2 of the packet being handled now. */
    private var currentTnc2: String? = null
    /**
     * Keyed by the decoded payload text, so a later send of identical text replaces the earlier
     * entry and its row.
     */
    private val echoes = linkedMapOf<String, Echo>()
    /** DMs awaiting an ack, keyed by recipient|message id. */
    private val pendingDms = HashMap<String, PendingDm>()

    /**
     * Per-send record: paths holds every distinct digipeater path heard, relays holds one entry
     * per first hop.
     */
    private class Echo(val rowId: String, val sentMs: Long) {
        val relays = mutableListOf<RelayInfo>()
        val paths = mutableSetOf<List<String>>()
    }
    /** When an ack was last sent per (sender, id), to rate-limit re-acks. */
    private val lastAckMs = HashMap<String, Long>()

    /** Register [pending] as awaiting an ack and start its resend timers. */
    private suspend fun armRetries(
        pending: PendingDm,
        messageId: String,
    ) {
        // The key must match the one settleDm builds from the ack's sender and id, or the ack will
        // not find this entry.
        val key = pending.to + "|" + messageId
        val scope = protocolScope ?: return
        stateMutex.withLock { pendingDms[key] = pending }
        // One first send plus one resend per delay: with two delays, attempts is 3.
        val attempts = RETRY_DELAYS_MS.size + 1
        // The first send counts as attempt 1, with the next one due 30000 ms from now.
        retryBoard.set(pending.rowId, DmRetryStatus(1, attempts, clock() + RETRY_DELAYS_MS[0]))
        pending.job = scope.launch {
            // Re-send the same message with the same id after each delay.
            for ((index, delayMs) in RETRY_DELAYS_MS.withIndex()) {
                delay(delayMs)
                // After the last delay this is null, so the board shows the final attempt with no
                // next time.
                val nextDelay = RETRY_DELAYS_MS.getOrNull(index + 1)
                retryBoard.set(
                    pending.rowId,
                    DmRetryStatus(index + 2, attempts, nextDelay?.let { clock() + it }),
                )
                // Passing the row id makes each resend update the same row, not create a new one.
                send(pending.to, pending.text, pending.path, true, existingRowId = pending.rowId, via = pending.via)
            }
        }
    }

    /** Settle a pending DM on an ack (or a reject) from [from]. */
    private suspend fun settleDm(
        from: String,
        messageId: String,
        delivered: Boolean,
        now: Long,
        ack: AprsInterpretation? = null,
    ) {
        // A bare remove: a second ack, or one for a message we never sent, finds nothing.
        val pending = pendingDms.remove(from.uppercase() + "|" + messageId) ?: return
        // Cancelling stops any resends still scheduled, which also keeps the board from being set
        // again after it is cleared.
        pending.job?.cancel()
        retryBoard.clear(pending.rowId)
        // A delivery confirms the route this DM was sent by.
        if (delivered) {
            // The route is recorded only when both via and networkId are non-null.
            pending.via?.let { networkId?.let { net ->
                store.recordOutboundRoute(Contact.aprsId(pending.to), net, it, now)
            } }
        }
        if (ack != null) {
            // The path the ack arrived by, gateway included.
            store.recordAckPath(
                pending.rowId,
                ack.heard.via + listOfNotNull(ack.gateway),
            )
            // Keep the raw packet that settled this row.
            store.appendRawPacket(pending.rowId, currentTnc2, now)
        }
        // A reject leaves the row FAILED and gives the reason as text.
        if (delivered) store.updateSendState(pending.rowId, SendState.DELIVERED, now)
        else store.updateSendState(
            pending.rowId, SendState.FAILED, null, "Rejected by the recipient")
    }

    /** Acknowledge a message addressed to us from [from]. */
    private suspend fun sendAck(
        from: String,
        messageId: String,
        now: Long,
    ) {
        val station = station() ?: return
        if (!isActiveRadio()) return
        val key = "$from|$messageId"
        // At most one ack per (sender, id) every 30 seconds.
        val last = lastAckMs[key]
        // An ack at 0 ms and a repeat at 20000 ms: the second is skipped. A repeat at 30000 ms
        // goes out.
        if (last != null && now - last < 30_000L) return
        // The time is stored before encoding, so a null from encodeAck still blocks a retry for 30
        // seconds.
        lastAckMs[key] = now
        // Keep the table bounded: past 500 entries, drop 250.
        if (lastAckMs.size > 500) {
            // At 501 entries this leaves 251, taken in the map's iteration order.
            for (stale in lastAckMs.keys.take(250)) {
                lastAckMs.remove(stale)
            }
        }
        val scope = protocolScope ?: return
        scope.launch {
            val ack = AprsMessage.encodeAck(from = station.callsign, to = from, messageId = messageId)
                ?: return@launch
            sendPackets(Ax25Ui.encode(Ax25Ui.inject(station, ack)))
        }
    }

    /**
     * Remember what this network sends, so a digipeated repeat of it can be told from
     * somebody else's broadcast coming back off the air.
     */
    private fun rememberEcho(
        info: ByteArray,
        rowId: String,
        now: Long,
    ) {
        // Expired entries are pruned only here, when something new is sent.
        echoes.entries.removeAll { now - it.value.sentMs > ECHO_TTL_MS }
        echoes[info.decodeToString()] = Echo(rowId, now)
    }

    /** Record a digipeated repeat of something we sent, once per path and per relay. */
    private suspend fun markRepeated(
        frame: Ax25Frame,
        now: Long,
    ) {
        val echo = echoes[frame.info.decodeToString()] ?: return
        // An expired entry can still be present until the next send prunes it, so its age is
        // checked again here.
        if (now - echo.sentMs > ECHO_TTL_MS) return
        val heardBy = HeardPath.of(frame.digipeaters).via
        // A path already heard ends here, so each path adds one raw packet at most.
        if (!echo.paths.add(heardBy)) return
        store.appendRawPacket(echo.rowId, currentTnc2, now)
        // With no digipeaters the relay id is the empty string.
        val via = heardBy.firstOrNull() ?: ""
        // A relay is counted once even when it is heard on different paths.
        if (echo.relays.any { it.hexId == via }) return
        echo.relays.add(RelayInfo(via, null, null, null, now))
        // A row whose DM still awaits its ack passes no time; any other row passes now.
        val stillPending = pendingDms.values.any { it.rowId == echo.rowId }
        store.recordRepeats(echo.rowId, echo.relays.toList(), if (stillPending) null else now)
    }

    companion object {
        // How long a sent frame is kept for matching digipeated repeats: 5 minutes.
        private const val ECHO_TTL_MS = 5 * 60 * 1000L
        val RETRY_DELAYS_MS = listOf(30_000L, 60_000L)
    }
}
