/*
 * Drives MeshCore repeater discovery and region queries and turns their replies into
 * ProtocolEvents. Outgoing requests are built by the framer and sent under stateMutex. Replies
 * arrive through the two private handlers, which log them and emit events on _events. A regions
 * reply is accepted only while the single pendingRegionsQuery is still in flight. A discover reply
 * also updates the contact repository when a network id is cached.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

class MeshCoreProtocol(
    private val contactRepository: ContactRepository,
    val debugLog: DebugLogManager,
) {
    /**
     * Held by both send methods so framing, sending and pendingRegionsQuery updates do not
     * interleave; the shown handlers do not take it.
     */
    internal val stateMutex = Mutex()
    /**
     * With no subscriber, emitted events are dropped; with a slow subscriber, emit suspends once
     * 64 events are buffered.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)
    private val framer = MeshCoreFramer()
    val nodeId: String = ""
    // MeshCore firmware version code; regions queries need version 8 or newer.
    private val _firmwareVerCode = MutableStateFlow(0)
    // Device name stamped on debug log lines.
    private var myDeviceName: String = ""
    /**
     * Read in handleDiscoverResponse without the mutex, so writes must be visible across threads;
     * while it is null, no neighbor is marked.
     */
    @Volatile
    private var cachedNetworkId: String? = null
    /**
     * Keys are lowercase 12-character public key prefixes.
     */
    private val hexToContactId: MutableMap<String, String> = mutableMapOf()

    /**
     * Sends a MeshCore Discover restricted to repeaters. Returns the random
     * per-call tag as an unsigned 32-bit value so the caller can correlate it
     * with the ProtocolEvent.NetworkTestRepeat events that follow.
     */
    suspend fun sendDiscoverRepeaters(): Long = stateMutex.withLock {
        val tag = Random.nextInt()
        val frame = framer.buildDiscoverReq(tag, 0x04)
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT, "Discover: repeaters tag=${tag.toString(16)}")
        // Masking turns a negative tag into its unsigned value, e.g. -1 becomes 4294967295.
        // handleDiscoverResponse masks the same way, so the two tags compare equal.
        tag.toLong() and 0xFFFFFFFFL
    }

    // In-flight repeater region query. Set by sendRegionsReq, cleared by
    // handleBinaryResponse on a tag match; ignored once older than 60 seconds.
    private var pendingRegionsQuery: PendingRegionsQuery? = null

    /**
     * Asks the repeater with `pubKey` which regions it serves, sent as an
     * anonymous request. Returns false without sending when the firmware
     * version is below 8. The answer arrives as a BinaryResponse and
     * surfaces as ProtocolEvent.MeshCoreRegions.
     */
    suspend fun sendRegionsReq(pubKey: ByteArray, repeaterHex: String): Boolean = stateMutex.withLock {
        // Returning before the assignment leaves any earlier pending query untouched.
        if (_firmwareVerCode.value < 8) return@withLock false
        // Only one query is tracked at a time, so a new request replaces the earlier one.
        pendingRegionsQuery = PendingRegionsQuery(repeaterHex, currentTimeMs())
        val frame = framer.buildRegionsReq(pubKey)
        sendControlFrame(frame, PendingSend.Kind.ANON_REQ)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.OUT,
            "Regions: request to $repeaterHex",
        )
        true
    }

    /**
     * Correlates an incoming BinaryResponse with the in-flight regions query.
     * Responses without a matching query are only logged.
     */
    private suspend fun handleBinaryResponse(ev: MeshCorePacketParser.Event.BinaryResponse) {
        // The window is inclusive: a query sent at 1000 ms still matches a reply at 61000 ms, but
        // not one at 61001 ms. An expired query is only ignored here, not cleared.
        val pending = pendingRegionsQuery?.takeIf { currentTimeMs() - it.sentAtMs <= 60_000 }
        if (pending == null || pending.tag != ev.tag) {
            // No query in flight, it has expired, or the tag differs: just log it.
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.IN,
                "Binary response tag=${ev.tag.toString(16)} (no pending match)",
            )
            return
        }
        // Cleared before parsing, so a repeated reply with the same tag takes the log-only path.
        pendingRegionsQuery = null
        val parsed = MeshCoreRegionList.parse(ev.payload)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Regions: ${pending.repeaterHex} serves ${parsed.names.joinToString(", ").ifEmpty { "-none-" }}" +
                if (parsed.floodsUnscoped) " (+unscoped)" else "",
        )
        _events.emit(
            ProtocolEvent.MeshCoreRegions(
                repeaterHex = pending.repeaterHex,
                regionNames = parsed.names,
                floodsUnscoped = parsed.floodsUnscoped,
            ),
        )
    }

    /**
     * Handles a Discover response: logs it, marks the matching contact as a
     * confirmed neighbor on the current network, and emits it as a single-step
     * ProtocolEvent.NetworkTestRepeat.
     */
    private suspend fun handleDiscoverResponse(ev: MeshCorePacketParser.Event.DiscoverResponse) {
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Discover: resp key=${ev.pubKeyHex} tag=${ev.tag.toString(16)} localSnr=${ev.localSnr} remoteSnr=${ev.remoteSnr}",
        )
        // Contacts are looked up by the lowercase 12-character key prefix.
        cachedNetworkId?.let { networkId ->
            val contactId = hexToContactId[ev.pubKeyHex.take(12).lowercase()]
            // Unknown keys are skipped, but the event below is still emitted.
            if (contactId != null) {
                contactRepository.markNeighborConfirmed(contactId, networkId)
            }
        }
        // fromHex keeps the prefix's original case, while the lookup above uses the lowercased
        // form.
        val emitted = ProtocolEvent.NetworkTestRepeat(
            tag = ev.tag.toLong() and 0xFFFFFFFFL,
            step = 0,
            fromHex = ev.pubKeyHex.take(12),
            localRssiDbm = ev.localRssi,
            localSnrDb = ev.localSnr,
            remoteRssiDbm = 0,
            remoteSnrDb = ev.remoteSnr,
        )
        _events.emit(emitted)
    }

}
