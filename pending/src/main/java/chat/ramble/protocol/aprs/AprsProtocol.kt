/*
 * Drives APRS traffic for one node over a Transport and holds the state that received frames and
 * outgoing sends share: transmit-rate bookkeeping, echoes of our own frames, pending direct
 * messages, ack cooldowns, and recently filed routes. rememberFrameMessage reads currentFrameKey,
 * so it must run while that field holds the frame being handled. The time-keyed maps are pruned
 * only when something is inserted, not on a timer. Network switches happen under stateMutex, and
 * results reach callers as ProtocolEvents on events.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.RelayInfo
import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * station, phoneFix and isActiveRadio are read on each use rather than cached, so an identity
 * created later applies without rebuilding the driver.
 */
class AprsProtocol(
    private val nodeId: String,
    private val transport: Transport,
    private val debugLog: DebugLogManager,
    private val store: AprsStore,
    /**
     * The station the user transmits as. Null while no identity exists for this network.
     */
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * Supplies the phone's last-known fix.
     */
    private val phoneFix: suspend () -> Pair<Double, Double>? = { null },
    /**
     * Whether to push the modem timing parameters to the TNC.
     */
    private val setModemTiming: Boolean = true,
    /**
     * Whether to probe the TNC for liveness.
     */
    private val livenessProbe: Boolean = true,
    /**
     * Whether this driver goes on the air for the band right now.
     */
    private val isActiveRadio: suspend () -> Boolean = { true },
    /**
     * Held-send and retry bookkeeping for this one profile.
     */
    private val retryBoard: DmRetryBoard = DmRetryBoard()
) {
    /** Timestamp of the last manual position transmission. */
    private var lastManualPositionMs: Long? = null

    /** Timestamp of the last manual status transmission. */
    private var lastManualStatusMs: Long? = null

    /** Recent transmission times, for the per-minute limit. */
    private val recentTxMs = ArrayDeque<Long>()

    /** When the last transmission left, for the [MIN_TX_GAP_MS] spacing. */
    private var lastTxMs = 0L

    /** Guards [recentTxMs] and [lastTxMs]. */
    private val txMutex = Mutex()

    /** Our own recent transmissions, awaiting their digipeated echoes. */
    private val echoes = LinkedHashMap<String, Echo>()

    /** Direct messages awaiting delivery, by id. */
    private val pendingDms = HashMap<String, PendingDm>()

    /** When an ack was last sent, by key, for the [ACK_INTERVAL_MS] cooldown. */
    private val lastAckMs = HashMap<String, Long>()

    /** Pending message extensions, with when they were stored. */
    private val pendingExtensions = LinkedHashMap<String, Pair<RambleFrame.Extension, Long>>()

    /** The user's own station identity — null until an identity exists for this network. */
    private fun stationAddress(): Ax25Address? = station()?.address

    /** For the log only — identifies us even while no callsign is assigned. */
    private val logName: String get() = stationAddress()?.text ?: "N0CALL"

    /** Conversation keys of the current network's channels, by channel index. */
    private var conversationKeys: Map<Int, String> = emptyMap()
    private val dedup = AprsDedup()

    /** The TNC2 text and key of the frame currently being handled. */
    private var currentTnc2 = ""
    // rememberFrameMessage uses this field as its map key, so it must be set to the frame in hand
    // before that call.
    private var currentFrameKey = ""

    /** Message ids by frame key, with when they were remembered. */
    private val messageByFrame = LinkedHashMap<String, Pair<String, Long>>()

    /** Routes already recorded, by frame key and path, with when they were recorded. */
    private val filedRoutes = LinkedHashMap<String, Long>()

    /** Known stations, by id. */
    private val stations = HashMap<String, KnownStation>()

    /**
     * A frame we originated: the row it belongs to, when it was sent, and the relays and
     * paths heard repeating it.
     */
    private class Echo(val rowId: String, val sentMs: Long) {
        // Holds one entry per report, so a relay heard repeating the frame more than once is
        // listed more than once.
        val relays: MutableList<RelayInfo> = ArrayList()
        // A set, so an identical path heard again is stored only once; LinkedHashSet keeps the
        // order the paths were first heard.
        val paths: MutableSet<List<String>> = LinkedHashSet()
    }

    // Stays null until onNetworkAssociated is called with a non-null id, and returns to null when
    // it is called with null.
    private var networkId: String? = null
    private var protocolScope: CoroutineScope? = null

    // There is no replay, so events emitted while nothing collects are lost. The 64-slot buffer
    // lets slow collectors fall that far behind before emitters suspend.
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ProtocolEvent> = _events.asSharedFlow()

    // Kotlin's Mutex is not reentrant, so code that runs under it must not lock it again.
    private val stateMutex = Mutex()

    /** Maps the current frame to a message id, dropping entries older than [ROUTE_WINDOW_MS]. */
    private fun rememberFrameMessage(messageId: String, now: Long) {
        // Entries are pruned before the insert, and the comparison is strict. With now=100000, an
        // entry stored at 30000 (age 70000) is dropped, while one stored at 40000 (age exactly
        // 60000) is kept.
        messageByFrame.entries.removeAll { now - it.value.second > ROUTE_WINDOW_MS }
        messageByFrame[currentFrameKey] = messageId to now
    }

    /**
     * Records the route a received frame took, the digipeaters that served it and, for frames
     * heard over the air, the hop count — once per frame and path within [ROUTE_WINDOW_MS].
     */
    private suspend fun recordRoute(
        interpretation: AprsInterpretation,
        frame: Ax25Frame,
        frameKey: String,
        networkId: String,
        now: Long
    ) {
        // With viaInternet true, gateway "GATE-1" and via ["WIDE1"], the path is
        // ["TCPIP","GATE-1","WIDE1"]. A gateway without viaInternet is still listed, just without
        // "TCPIP".
        val path = (if (interpretation.viaInternet && interpretation.gateway != null) listOf("TCPIP") else emptyList()) +
            listOfNotNull(interpretation.gateway) +
            interpretation.heard.via
        // Because the path is part of the key, the same frame heard over two different paths is
        // filed twice, once for each path.
        val routeKey = frameKey + "|" + path.joinToString(",")
        filedRoutes.entries.removeAll { now - it.value > ROUTE_WINDOW_MS }
        // A duplicate inside the window returns here, before any store write.
        if (filedRoutes.containsKey(routeKey)) return
        filedRoutes[routeKey] = now
        val contactId = Contact.aprsId(interpretation.source)
        store.recordInboundRoute(contactId, networkId, path, now)
        // Digipeater service is recorded for internet-relayed frames as well, because the early
        // return comes after this loop.
        for (evidence in DigipeaterService.of(frame.digipeaters)) {
            store.recordDigipeaterService(evidence.callSsid, evidence.wideLevel, now)
        }
        if (interpretation.viaInternet) return
        // Passing nodeId keeps each receiving node's hop samples separate.
        store.recordHopSample(contactId, networkId, nodeId, interpretation.heard.hops, now)
    }

    /** Switches to the given network and loads its channel keys. */
    suspend fun onNetworkAssociated(networkId: String?) {
        stateMutex.withLock {
            setNetwork(networkId)
        }
    }

    private suspend fun setNetwork(id: String?) {
        networkId = id
        // A null id clears the keys, so no channel index resolves to a conversation until a
        // network is set.
        conversationKeys = if (id == null) emptyMap() else ensureChannels(id)
    }

    companion object {
        const val ACK_INTERVAL_MS = 30_000L
        const val BEACON_RECHECK_MS = 30_000L
        const val COOLDOWN = "Sent moments ago. Wait a little before sending again."
        const val ECHO_WINDOW_MS = 300_000L
        const val EXTENSION_WAIT_MS = 300_000L
        const val FINAL_ACK_WAIT_MS = 60_000L
        const val GENERAL_ADDRESSEE = "ALL"
        const val LIVENESS_PROBE_INTERVAL_MS = 60_000L
        const val MANUAL_COOLDOWN_MS = 30_000L
        /**
         * At the 1.5 s minimum gap, 40 sends would fit in a minute, so under sustained sending
         * this cap of 20 is the tighter limit.
         */
        const val MAX_TX_PER_MINUTE = 20
        const val MIN_TX_GAP_MS = 1_500L
        const val MODEM_PERSISTENCE = 255
        const val MODEM_SLOT_TIME_10MS = 1
        const val NO_ACK = "No acknowledgement"
        const val NO_STATION = "Set up an APRS identity for this network to send."
        const val REF_LOOKBACK = 300
        const val ROUTE_WINDOW_MS = 60_000L

        val RAMBLE_HARDWARE: String = AprsDeviceId.describe("APZRMB")

        /**
         * Two delays are listed.
         */
        val RETRY_DELAYS_MS: List<Long> = listOf(30_000L, 60_000L)

        /**
         * Indices 0 to 2 are fixed channels, each paired with its display name.
         */
        val FIXED_CHANNELS: List<Pair<Int, String>> = listOf(
            0 to "General",
            1 to "Weather",
            2 to "Bulletins"
        )
    }
}
