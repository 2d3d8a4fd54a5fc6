/*
 * Sends APRS traffic over a byte transport. transmit takes an encoded info field, builds an AX.25
 * frame from the station's address, tocall and digipeater path, wraps it in KISS, sends it and
 * logs the TNC2 text. One mutex orders every write to the transport, including the periodic
 * empty-frame liveness probe, and guards the spacing and per-minute counters that transmit keeps.
 * Activity records go out on a shared flow of protocol events. Modem timing is set by two KISS
 * commands, and a failure there is only logged.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtocolEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * APRS protocol: AX.25 frames wrapped in KISS and sent over a [Transport].
 */
class AprsProtocol(
    val nodeId: String,
    private val transport: Transport,
    private val debugLog: DebugLogManager,
    private val station: () -> AprsTxStation = { AprsTxStation() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // --- Event stream --------------------------------------------------------
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 256)

    // --- State ---------------------------------------------------------------

    /** Serializes outbound frames; the liveness probe queues onto the same lock. */
    private val txMutex = Mutex()

    /** The time the last frame went out, for the 1.5 s spacing. */
    private var lastTxMs = 0L

    /** Transmission timestamps of the last minute, for the 20 per minute ceiling. */
    private val recentTxMs = kotlin.collections.ArrayDeque<Long>()

    // --- Transmit ------------------------------------------------------------

    /**
     * Send an already-encoded info field as a KISS-wrapped AX.25 frame.
     *
     * Serialized and spaced. Returns the frame in TNC2 form so the caller
     * can log it.
     */
    private suspend fun transmit(
        tx: AprsTxStation,
        path: AprsPath,
        info: ByteArray,
        via: List<String>? = null,
    ): String = txMutex.withLock {
        // At most 20 a minute, never closer than 1.5 s.
        var now = clock()
        // Drops timestamps older than 60 s from the front. The deque stays in send order because
        // entries are appended under the lock, with a clock read taken after any wait.
        while (recentTxMs.isNotEmpty() && now - recentTxMs.first() > 60_000L) {
            recentTxMs.removeFirst()
        }
        // When 20 sends are already in the window, the check throws IllegalStateException and
        // nothing is sent; withLock still releases the mutex.
        check(recentTxMs.size < 20) { "Sending too fast for a shared frequency. Wait a minute." }
        // Example: the last frame went out at 10 000 ms and now is 10 600 ms, so wait is 900 ms.
        // At 11 500 ms or later, wait is zero or negative and no delay happens.
        val wait = lastTxMs + 1500L - now
        if (wait > 0) {
            kotlinx.coroutines.delay(wait)
            // Re-reading the clock makes the recorded time the actual send time rather than the
            // time the caller arrived.
            now = clock()
        }
        // An explicit digipeater list replaces the path; unparsable entries are dropped.
        val addresses = if (via != null) {
            // When the station asks for it, NOGATE is appended after the caller's digipeaters.
            via
                .let { if (tx.noGate) it + "NOGATE" else it }
                .mapNotNull { call -> Ax25Address.parse(call) }
        } else {
            path.addresses(tx.noGate)
        }
        val frame = Ax25Frame.outgoing(tx.address, tx.tocall, addresses, info)
        transport.send(Kiss.encode(frame.encode()))
        // Reached only if send returned. A send that throws leaves both counters untouched, so it
        // counts toward neither limit.
        lastTxMs = now
        recentTxMs.addLast(now)
        frame.toTnc2().also {
            debugLog.log(nodeId, getLogName(), DebugLogEntry.Direction.OUT, "APRS frame", it)
        }
    }

    /**
     * Trim so the UTF-8 encoding fits [maxBytes], without splitting a
     * surrogate pair in half. The text is only clipped, never rewritten.
     */
    private fun clampToBytes(text: String, maxBytes: Int): String {
        // Text that already fits is returned as is.
        if (text.encodeToByteArray().size <= maxBytes) return text
        val out = StringBuilder()
        var used = 0
        var i = 0
        while (i < text.length) {
            // cp is the end index of one code point: two chars for a high surrogate with a
            // following char, otherwise one. This way a pair is measured and appended together.
            val cp = if (Character.isHighSurrogate(text[i]) && i + 1 < text.length) i + 2 else i + 1
            val chunk = text.substring(i, cp)
            val size = chunk.encodeToByteArray().size
            // Stops at the first code point that would overflow. For example, with maxBytes 4 and
            // "ab€" (1+1+3 bytes), the result is "ab".
            if (used + size > maxBytes) break
            out.append(chunk)
            used += size
            i += chunk.length
        }
        return out.toString()
    }

    // --- ActivityReceived ----------------------------------------------------

    private suspend fun emitActivity(
        contactId: String,
        type: ActivityType,
        now: Long,
        channelKey: String,
        payload: ActivityPayload,
        outgoing: Boolean = false,
    ) {
        // The id joins node, type name, contact and time, plus ":out" for outgoing records. This
        // keeps incoming and outgoing records of the same contact, type and millisecond distinct.
        val record = ActivityRecord(
            id = "$nodeId:activity:${type.name}:$contactId:$now${if (outgoing) ":out" else ""}",
            nodeId = nodeId,
            channelKey = channelKey,
            contactCallsign = contactId,
            type = type,
            occurredAt = now,
            payloadJson = Json.encodeToString(ActivityPayload.serializer(), payload),
            isOutgoing = outgoing,
        )
        // With no subscriber the event is dropped; otherwise up to 256 events are buffered before
        // emit suspends.
        _events.emit(ProtocolEvent.ActivityReceived(record))
    }

    // --- Modem timing ----------------------------------------------------------

    private suspend fun sendModemTiming() {
        try {
            // KISS command 2 (persistence) 255 and command 3 (slot time) 1,
            // in units of 10 ms.
            transport.send(Kiss.command(2, 255))
            // Persistence 255 gives a transmit probability of 1 in each slot once the channel is
            // clear, and the 10 ms slot keeps that wait short.
            transport.send(Kiss.command(3, 1))
            debugLog.log(
                nodeId, getLogName(), DebugLogEntry.Direction.OUT,
                "KISS persistence 255, slot time 10 ms",
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other failure is
            // logged and the method returns normally.
            throw e
        } catch (e: Exception) {
            debugLog.log(
                nodeId, getLogName(), DebugLogEntry.Direction.EVENT,
                "KISS timing not set: ${e.message}",
            )
        }
    }

    // --- Liveness probe --------------------------------------------------------

    /**
     * Every 60 s, while [scope] is active, send an empty KISS data frame
     * under the transmit lock to exercise the TNC link. The first failure
     * is logged and ends the probe.
     */
    private fun startLivenessProbe(scope: kotlinx.coroutines.CoroutineScope) {
        scope.launch {
            try {
                // The delay comes first, so the first probe goes out 60 s after start.
                while (isActive) {
                    kotlinx.coroutines.delay(60_000L)
                    // Holding txMutex keeps the empty frame from interleaving with a frame being
                    // sent. The probe does not touch lastTxMs or recentTxMs.
                    txMutex.withLock {
                        transport.send(Kiss.EMPTY_FRAME)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing lets the launched coroutine finish as cancelled when scope is
                // cancelled, without logging a failure.
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    nodeId, getLogName(), DebugLogEntry.Direction.EVENT,
                    "Liveness probe failed: ${e.message}",
                )
            }
        }
    }
}
