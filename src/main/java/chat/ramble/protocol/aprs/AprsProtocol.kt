/*
 * Drives APRS traffic for one node over a Transport and holds the state that received frames and
 * outgoing sends share: transmit-rate bookkeeping, echoes of our own frames, pending direct
 * messages, ack cooldowns, and recently filed routes. rememberFrameMessage reads currentFrameKey,
 * so it must run while that field holds the frame being handled. The time-keyed maps are pruned
 * only when something is inserted, not on a timer. Network switches happen under stateMutex, and
 * results reach callers as ProtocolEvents on events.
 */
package chat.ramble.protocol.aprs
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.debug.PacketFeed
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.Waypoint
import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * station, phoneFix and isActiveRadio are read on each use rather than cached, so an identity
 * created later applies without rebuilding the driver.
 */
class AprsProtocol(
    internal val nodeId: String,
    private val transport: Transport,
    internal val debugLog: DebugLogManager,
    internal val store: AprsStore,
    /**
     * The station the user transmits as. Null while no identity exists for this network.
     */
    internal val station: () -> AprsTxStation?,
    internal val clock: () -> Long = aprsProtocolClock,
    /**
     * Supplies the phone's last-known fix.
     */
    private val phoneFix: suspend () -> Pair<Double, Double>? = { returnNullSuspend() as Pair<Double, Double>? },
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
    private val isActiveRadio: suspend () -> Boolean = ::returnTrueSuspend,
    /**
     * Held-send and retry bookkeeping for this one profile.
     */
    internal val retryBoard: DmRetryBoard = DmRetryBoard()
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
    internal val pendingDms = HashMap<String, PendingDm>()

    /** When an ack was last sent, by key, for the [ACK_INTERVAL_MS] cooldown. */
    private val lastAckMs = HashMap<String, Long>()

    /** Pending message extensions, with when they were stored. */
    private val pendingExtensions = LinkedHashMap<String, Pair<RambleFrame.Extension, Long>>()

    /** The user's own station identity — null until an identity exists for this network. */
    private fun stationAddress(): Ax25Address? = station()?.address

    /** For the log only — identifies us even while no callsign is assigned. */
    internal val logName: String get() = stationAddress()?.text ?: "N0CALL"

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
    internal val stateMutex = Mutex()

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


    /** Registers the fixed channels for [networkId] and returns their ids by channel index.
     *  Channel 1 is the telemetry channel. */
    private suspend fun ensureChannels(networkId: String): Map<Int, String> {
        // Keyed by channel index; only index 1 is registered with TELEMETRY mode, the rest with
        // null.
        val byIndex = HashMap<Int, String>()
        FIXED_CHANNELS.forEach { (index, name) ->
            byIndex[index] =
                store.ensureChannel(nodeId, networkId, index, name, if (index == 1) ChannelMode.TELEMETRY else null)
        }
        // Adopt the network's hashtag rooms as well.
        store.adoptNetworkHashtags(nodeId, networkId)
        return byIndex
    }

    /** Announces the station identity. APRS has no handshake of its own, so the MyInfo is
     * synthesized from the configured call; without a valid call the N0CALL placeholder is used
     * and the last flag is set. */
    suspend fun announceStation() {
        val address = stationAddress()
        _events.emit(
            ProtocolEvent.MyInfoReceived(
                address?.text ?: "N0CALL",
                "",
                address?.text ?: "N0CALL",
                "",
                address == null,
            ),
        )
    }

    suspend fun start(scope: CoroutineScope) {
        protocolScope = scope
        // Runs before the network is set or anything is announced.
        store.failInterruptedSends(nodeId)

        // setNetwork runs under the same lock that guards frame application.
        stateMutex.withLock {
            setNetwork(store.networkIdOf(nodeId))
        }

        announceStation()
        _events.emit(ProtocolEvent.HandshakeComplete)

        // Optional modem timing step.
        if (setModemTiming) sendModemTiming()
        // Optional periodic liveness probe of the TNC.
        if (livenessProbe) startLivenessProbe(scope)
        startBeaconing(scope)

        // Per connection decoder, fed the raw byte stream from the transport.
        val decoder = KissDecoder()
        try {
            transport.incomingBytes.collect(KissFrameCollector(decoder, this))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is reported as fatal, with "Disconnected" when the exception has
            // no message, and then rethrown.
            _events.emit(ProtocolEvent.Error(e.message ?: "Disconnected", isFatal = true))
            throw e
        }
    }

    /** One complete inbound KISS frame: decode, parse, then apply it under the state lock. */
    internal suspend fun handleKissFrame(kiss: KissFrame) {
        // KISS frames that are not data frames are dropped before any logging.
        if (!kiss.isData) return
        val frame = Ax25Frame.decode(kiss.payload)
        // The inbound record carries the raw TNC2 monitor line (decoded once; null for a
        // frame decode() rejects, still recorded raw so the capture stays complete).
        val tnc2 = frame?.toTnc2()
        PacketFeed.emit(nodeId, NodeProtocol.APRS, kiss.payload) { tnc2.orEmpty() }
        if (frame == null) {
            debugLog.log(nodeId, logName, DebugLogEntry.Direction.IN, "Non-APRS AX.25 frame (${kiss.payload.size} bytes)")
            return
        }
        val packet = AprsParser.parse(frame)
        // Log the parsed summary alongside the raw TNC2 line.
        debugLog.log(nodeId, logName, DebugLogEntry.Direction.IN, describe(packet), tnc2)
        // Example: source "N0ABC" with info "hello" gives the key "N0ABC|hello".
        stateMutex.withLock { currentTnc2 = tnc2 ?: frame.toTnc2(); currentFrameKey = "${frame.source.text}|${frame.info.decodeToString()}"; apply(frame, packet) }
    }

    // --- Receive ---

    private suspend fun apply(frame: Ax25Frame, packet: AprsPacket) {
        // The clock is read once, so every store write and activity for this frame shares one
        // timestamp.
        val now = clock()
        val own = stationAddress()
        // Matching is by exact source text, so the frame counts as our own only when it equals the
        // station address text.
        if (own != null && frame.source.text == own.text) {
            // Our own frame heard back: note it once a digipeater has repeated it.
            if (frame.digipeaters.any { it.hBit }) {
                markRepeated(frame, now)
            }
            // Own frames never reach the interpreter, dedup or message storage, whether or not
            // they were repeated.
            return
        }

        val interpretation = AprsInterpreter.interpret(frame, packet, own?.text)
        // The interpreted source can differ from the frame source; when it is our own call, only
        // evidence about other stations is kept and no message is stored.
        if (own != null && interpretation.source == own.text) {
            for (evidence in interpretation.stations) {
                if (evidence.callSsid != own.text) {
                    recordStation(evidence)
                }
            }
            return
        }

        val networkId = this.networkId
        for (evidence in interpretation.stations) {
            recordStation(evidence)
        }
        if (networkId != null) {
            // The last digipeater in the path was heard directly.
            interpretation.heard.via.forEachIndexed { index, call ->
                val hops = if (index == interpretation.heard.via.lastIndex) 0 else null
                // For via = [A, B, C], A and B get an unknown hop count (null) and only C, the
                // last entry, gets 0.
                store.updateLastSeen(Contact.aprsId(call), networkId, nodeId, now, hops)
            }
            interpretation.gateway?.let { gateway ->
                store.updateLastSeen(Contact.aprsId(gateway), networkId, nodeId, now, null)
            }
            interpretation.heard.via.lastOrNull()?.let { relay ->
                store.recordRelayHeard(networkId, nodeId, relay, now)
            }
        }

        // The key joins the source text and the info bytes decoded as text with "|";
        // messageByFrame is indexed by the same key.
        val frameKey = frame.source.text + "|" + frame.info.decodeToString()
        if (networkId != null) {
            // Routes are recorded before the dedup check, so repeated copies heard over other
            // paths still contribute their route.
            recordRoute(interpretation, frame, frameKey, networkId, now)
        }

        if (dedup.isRepeatedFrame(frame.source.text, frame.info, now)) {
            // A repeat with no stored message row is dropped. A row stored 45000 ms earlier gets
            // the raw packet appended, while one stored 60000 ms or more earlier is left
            // untouched.
            val (messageId, storedAt) = messageByFrame[frameKey] ?: return
            if (now - storedAt < 60_000L) {
                store.appendRawPacket(messageId, currentTnc2, now)
            }
            return
        }

        val contactId = Contact.aprsId(interpretation.source)
        if (networkId != null) {
            // Internet-gated packets carry no radio hop count, so hops is null, and the inbound
            // path is saved only for RF arrivals with a nonempty via list.
            val hops = if (interpretation.viaInternet) null else interpretation.heard.hops
            store.updateLastSeen(contactId, networkId, nodeId, now, hops)
            if (interpretation.heard.via.isNotEmpty() && !interpretation.viaInternet) {
                store.updateInboundPath(contactId, networkId, interpretation.heard.via, now)
            }
        }

        // Frames with no recognised content stop here, after last-seen has already been updated.
        val content = interpretation.content ?: return
        when (content) {
            is AprsContent.ChannelMessage -> storeChannelMessage(interpretation, content, now)
            is AprsContent.DirectMessage -> storeDirectMessage(interpretation, content, now)
            is AprsContent.Ack -> settleDm(interpretation.source, content.messageId, true, now, interpretation)
            is AprsContent.Rej -> settleDm(interpretation.source, content.messageId, false, now)
            is AprsContent.Position -> emitPosition(contactId, content.position, now)
            is AprsContent.Weather -> {
                // A weather report may carry a position; when it does, the position is emitted
                // before the weather.
                content.position?.let { position ->
                    emitPosition(contactId, position, now)
                }
                emitWeather(contactId, content.weather, now)
            }
            is AprsContent.Status -> {
                store.updateStatus(contactId, content.text, now)
                emitActivity(
                    contactId,
                    ActivityType.STATUS,
                    now,
                    generalKey(),
                    ActivityPayload.Status(content.text),
                )
            }
            is AprsContent.Ramble -> {
                // Ramble frames are handled only when a network is set; otherwise they are
                // ignored.
                if (networkId != null) {
                    handleRamble(interpretation, content.frame, networkId, now)
                }
            }
            is AprsContent.Telemetry -> {
                val key = generalKey()
                val telemetry = content.telemetry
                // A blank comment becomes null rather than an empty string.
                val comment = telemetry.comment.trim().ifEmpty { null }
                emitActivity(
                    contactId,
                    ActivityType.TELEMETRY,
                    now,
                    key,
                    ActivityPayload.RawTelemetry(telemetry.sequence, telemetry.analog, telemetry.digital, comment),
                )
            }
            is AprsContent.MapObject -> {
                val name = content.name.trim()
                // Without a network the id falls back to "aprs::" plus the name, and the waypoint
                // is reported as activity but not stored.
                val waypointId = networkId?.let { Waypoint.aprsId(it, name) } ?: "aprs::$name"
                val comment = content.comment.trim().ifEmpty { null }
                if (networkId != null) {
                    store.upsertWaypoint(
                        Waypoint(
                            waypointId,
                            networkId,
                            NodeProtocol.APRS,
                            name,
                            comment,
                            content.position.latitude,
                            content.position.longitude,
                            content.position.symbol.toString(),
                            contactId,
                            isDeleted = !content.alive,
                            updatedMs = now,
                        ),
                    )
                }
                // Coordinates become integers in units of 1e-7 degrees, so latitude 48.1234567
                // gives 481234567; the killed flag is the inverse of alive.
                emitActivity(
                    contactId,
                    ActivityType.WAYPOINT,
                    now,
                    generalKey(),
                    ActivityPayload.Waypoint(
                        waypointId,
                        name,
                        (content.position.latitude * 1e7).roundToInt(),
                        (content.position.longitude * 1e7).roundToInt(),
                        comment,
                        content.position.symbol.toString(),
                        !content.alive,
                    ),
                )
            }
            is AprsContent.Beacon -> emitActivity(
                contactId,
                ActivityType.BEACON,
                now,
                generalKey(),
                ActivityPayload.Beacon(content.text, content.isIdFrame),
            )
            is AprsContent.Overheard -> {
                // Overheard messages are deduped by source, addressee and kind plus text, so the
                // same message repeated is reported once.
                if (dedup.isRepeatedMessage(interpretation.source, content.addressee, "${content.kind}|${content.text}", now)) {
                    return
                }
                emitActivity(
                    contactId,
                    ActivityType.DIRECTED_MESSAGE,
                    now,
                    generalKey(),
                    ActivityPayload.DirectedMessage(content.addressee, content.kind),
                )
            }
        }
    }

    /**
     * Persist a contact for a station we actually heard. Symbol, hardware,
     * comment and PHG take the newest non-null value; the contact is only
     * rewritten when something changed.
     */
    private suspend fun recordStation(evidence: StationEvidence) {
        // Upper-casing makes call-SSIDs that differ only in letter case share one cache entry and
        // one contact id.
        val key = evidence.callSsid.uppercase()
        val id = Contact.aprsId(key)
        // Checks the cache first and falls back to the stored contact. An UNKNOWN stored role
        // becomes null, so merge sees no prior role. A station seen for the first time leaves
        // earlier null.
        val earlier = stations[key] ?: store.getContact(id)?.let {
            KnownStation(
                it.role.takeIf { role -> role != ContactRole.UNKNOWN },
                it.aprsSymbol,
                it.hardwareModel,
                it.aprsComment,
                it.aprsPhg,
            )
        }
        // If merge yields no role, the station is recorded as APRS_TRACKER.
        val role = AprsStationClassifier.merge(earlier?.role, evidence.role) ?: ContactRole.APRS_TRACKER
        // Each field prefers the new evidence and keeps the earlier value when the evidence lacks
        // it. For example, a frame with no comment keeps the stored comment.
        val merged = KnownStation(
            role,
            evidence.symbol?.toString() ?: earlier?.symbol,
            evidence.hardware ?: earlier?.hardware,
            evidence.comment ?: earlier?.comment,
            evidence.phg ?: earlier?.phg,
        )
        // A first sighting never takes this branch because earlier is null. A station loaded
        // unchanged from the store is only cached here, with no rewrite.
        if (earlier == merged) {
            stations[key] = merged
            return
        }
        // lastSeenMs and firstSeenMs get the same timestamp; the store keeps the earliest first
        // sighting.
        val now = clock()
        store.upsertContact(
            Contact(
                id,
                null,
                key,
                null,
                key,
                hardwareModel = merged.hardware,
                role = role,
                protocol = NodeProtocol.APRS,
                lastSeenMs = now,
                aprsSymbol = merged.symbol,
                aprsComment = merged.comment,
                aprsPhg = merged.phg,
                firstSeenMs = now,
            ),
        )
        // The cache is updated after the upsert, so an upsert that throws leaves the earlier
        // cached state in place.
        stations[key] = merged
    }

    private suspend fun storeChannelMessage(
        interpretation: AprsInterpretation,
        content: AprsContent.ChannelMessage,
        now: Long,
    ) {
        val channelKey =
            conversationKeys[content.slot] ?: return // slot not configured on us: ignore
        // Dedup compares the untagged text, so the slot 2 prefix never affects duplicate
        // detection.
        if (dedup.isRepeatedMessage(interpretation.source, content.addressee, content.text, now)) return
        // On slot 2 the stored text is tagged with the addressee.
        val text =
            if (content.slot == 2) {
                "[${content.addressee}] ${content.text}"
            } else {
                content.text
            }
        // For example, slot 2 with addressee ALL and text hi stores "[ALL] hi" under the slot's
        // channel key.
        val message =
            withExtension(
                inboundMessage(interpretation, content.addressee, content.messageId, text, now).copy(
                    channelId = channelKey,
                ),
                interpretation.source,
                content.messageId,
                channelKey,
                null,
                now,
            )
        // The message is persisted and its raw frame saved under the same id before the event is
        // emitted, so collectors only see stored messages.
        store.insertChannelMessage(message, channelKey)
        store.saveRawPacket(message.id, currentTnc2, now)
        rememberFrameMessage(message.id, now)
        _events.emit(ProtocolEvent.MessageReceived(message))
    }

    private suspend fun storeDirectMessage(
        interpretation: AprsInterpretation,
        content: AprsContent.DirectMessage,
        now: Long,
    ) {
        val contactId = Contact.aprsId(interpretation.source)
        // Without a station address of our own, the method returns before acking or storing
        // anything.
        val ourCall = stationAddress()?.text ?: return
        // Duplicates are acked too; only the row insert is skipped.
        content.messageId?.let { sendAck(interpretation.source, it, now) }
        // A reply-ack carried in this message settles one of ours.
        content.replyAck?.let { settleDm(interpretation.source, it, true, now) }
        // Our own call stands in as the addressee in the dedup key.
        if (dedup.isRepeatedMessage(interpretation.source, ourCall, content.text, now)) return
        val message =
            withExtension(
                inboundMessage(interpretation, ourCall, content.messageId, content.text, now).copy(
                    dmContactId = contactId,
                ),
                interpretation.source,
                content.messageId,
                null,
                contactId,
                now,
            )
        store.insertDirectMessage(message, contactId)
        store.saveRawPacket(message.id, currentTnc2, now)
        rememberFrameMessage(message.id, now)
        _events.emit(ProtocolEvent.MessageReceived(message))
    }

    /**
     * The id joins node, source, addressee, message id and time. For example, node n1, source SRC,
     * addressee DST, no message id and now 1000 give "n1:aprs:SRC>DST:-:1000". Internet-relayed
     * messages get no hop count, and heardVia prefers the gateway, else the last path hop.
     */
    private fun inboundMessage(
        interpretation: AprsInterpretation,
        addressee: String,
        aprsMessageId: String?,
        text: String,
        now: Long,
    ) = Message(
        id = "$nodeId:aprs:${interpretation.source}>$addressee:${aprsMessageId ?: "-"}:$now",
        channelId = null,
        dmContactId = null,
        nodeId = nodeId,
        fromContactId = Contact.aprsId(interpretation.source),
        isOutgoing = false,
        body = text,
        timestampMs = now,
        hops = if (interpretation.viaInternet) null else interpretation.heard.hops,
        relayNodeId = interpretation.gateway ?: interpretation.heard.via.lastOrNull(),
        pathNodeIds = interpretation.heard.via,
        viaMqtt = interpretation.viaInternet,
    )

    private suspend fun handleRamble(
        interpretation: AprsInterpretation,
        f: RambleFrame,
        networkId: String,
        now: Long,
    ) {
        val source = interpretation.source
        when (f) {
            is RambleFrame.ChannelMessage -> {
                val channel = store.hashtagChannels(nodeId, networkId)
                    .find { it.channelId == f.channel }
                if (channel == null) {
                    debugLog.log(
                        nodeId, logName, DebugLogEntry.Direction.EVENT,
                        "Hashtag message on ${f.channel}, not joined",
                    )
                    return
                }
                val text = RambleFrame.sanitizeText(f.text).trim()
                if (text.isEmpty()) return
                // Dedup runs on the sanitized, trimmed text, so copies that differ only in
                // surrounding whitespace count as repeats.
                if (dedup.isRepeatedMessage(source, "#${f.channel}", text, now)) return
                // The reply is resolved only inside this channel's conversation; an unknown ref
                // leaves the reply unset instead of dropping the message.
                val replyToId = f.replyTo?.let { ref ->
                    findByRef(ref, channel.conversationKey, null)?.id
                }
                val msg = inboundMessage(
                    interpretation,
                    "#${f.channel}",
                    f.messageId,
                    text,
                    now,
                ).copy(channelId = channel.conversationKey, replyToId = replyToId)
                store.insertChannelMessage(msg, channel.conversationKey)
                // The raw packet is saved under the new message id after the insert; currentTnc2
                // may be null here.
                store.saveRawPacket(msg.id, currentTnc2, now)
                rememberFrameMessage(msg.id, now)
                _events.emit(ProtocolEvent.MessageReceived(msg))
            }
            is RambleFrame.Reaction -> {
                // The first element of the pair is a channel conversation key and the second is a
                // direct-contact id, so only one conversation is searched.
                val key: Pair<String?, String?> = when (val scope = f.scope) {
                    RambleFrame.Scope.General -> (generalKey() ?: return) to null
                    is RambleFrame.Scope.Hashtag -> {
                        val conversationKey = store.hashtagChannels(nodeId, networkId)
                            .find { it.channelId == scope.channel }?.conversationKey ?: return
                        conversationKey to null
                    }
                    is RambleFrame.Scope.Direct -> {
                        // A direct reaction addressed to another station, or one that arrives when
                        // no station address is known, is dropped.
                        if (scope.station != stationAddress()?.text) return
                        null to Contact.aprsId(source)
                    }
                }
                val target = findByRef(f.target, key.first, key.second) ?: return
                val reaction = Reaction(
                    target.id,
                    Contact.aprsId(source),
                    f.emoji,
                    now,
                )
                store.addReaction(reaction)
                _events.emit(ProtocolEvent.ReactionReceived(reaction))
            }
            is RambleFrame.Extension -> {
                // Continuation of a staircased message: never user-visible
                // on its own. Attach to the already-synced copy or park.
                val originRef = RambleFrame.Ref(source, f.messageId)
                val sourceAddress = Contact.aprsId(source)
                // The general conversation is searched first, then the sender's direct
                // conversation, so a staircased direct message resolves through the second lookup.
                val target = generalKey()?.let { findByRef(originRef, it, null) }
                    ?: findByRef(originRef, null, sourceAddress)
                if (target == null) {
                    // Drop parked extensions older than five minutes.
                    pendingExtensions.entries.removeAll { (_, v) ->
                        now - v.second > 300_000L
                    }
                    pendingExtensions["$source|${f.messageId}"] = f to now
                    return
                }
                val replyToId = f.replyTo?.let { ref ->
                    findByRef(ref, target.channelId, target.dmContactId)?.id
                }
                // The body is passed only as sanitized fullText; when fullText is absent, null is
                // passed as the body.
                store.updateReplyAndBody(
                    target.id,
                    replyToId,
                    f.fullText?.let { RambleFrame.sanitizeText(it) },
                )
            }
        }
    }

    /** Applies a pending extension frame (full text, reply target) to a
     *  message. Entries older than the TTL are dropped unused. */
    private suspend fun withExtension(
        message: Message,
        source: String,
        messageId: String?,
        channelKey: String?,
        dmContactId: String?,
        now: Long
    ): Message {
        // Without a message id there is no key to look the extension up by.
        if (messageId == null) return message
        // remove consumes the entry, so an extension is applied at most once and is discarded even
        // when it turns out to be stale.
        val pending = pendingExtensions.remove("$source|$messageId") ?: return message
        val (ext, at) = pending
        // An entry stored at 1000 and read at 301001 is 300001 ms old, which exceeds the TTL, so
        // it is ignored. An entry exactly 300000 ms old still applies.
        if (now - at > EXTENSION_TTL_MS) return message
        // If the reply reference cannot be resolved in the same channel or DM, the message keeps
        // its existing replyToId.
        val replyToId = ext.replyTo?.let { findByRef(it, channelKey, dmContactId)?.id }
            ?: message.replyToId
        val body = ext.fullText?.let { RambleFrame.sanitizeText(it) } ?: message.body
        return message.copy(body = body, replyToId = replyToId)
    }

    private suspend fun findByRef(
        ref: RambleFrame.Ref, channelKey: String?, dmContactId: String?
    ): Message? {
        // A channel key takes precedence over a DM contact. With neither, there is nowhere to
        // search.
        val recent = when {
            channelKey != null -> store.recentChannelMessages(channelKey, LIVE_LIMIT)
            dmContactId != null -> store.recentDirectMessages(dmContactId, LIVE_LIMIT)
            else -> return null
        }
        // Only the up to LIVE_LIMIT rows the store returns are compared, so a target outside them
        // is not found.
        return recent.firstOrNull { AprsRowRef.of(it.id) == ref }
    }
    /** A peer that names the Ramble hardware id is a Ramble node, whatever its
     *  callsign says. Cached entries answer instantly; otherwise the stored
     *  contact is checked. */
    private suspend fun isRambleStation(callSsid: String): Boolean {
        // Uppercasing makes the cache lookup and the contact id case-insensitive.
        val key = callSsid.uppercase()
        // A cached station with a null hardware value falls through to the stored contact.
        stations[key]?.hardware?.let { return it == RAMBLE_HARDWARE }
        return store.getContact(Contact.aprsId(key))?.hardwareModel == RAMBLE_HARDWARE
    }


    // region inbound

    private suspend fun emitPosition(
        contactId: String, position: AprsPosition, now: Long, outgoing: Boolean = false
    ) {
        // Coordinates are scaled by 1e7 and rounded, so 51.5 becomes 515000000. Even ±180 × 1e7
        // fits in an Int. precisionBits is set only when the position is ambiguous.
        emitActivity(
            contactId,
            ActivityType.POSITION,
            now,
            generalKey(),
            ActivityPayload.Position(
                latitudeE7 = (position.latitude * 1e7).roundToInt(),
                longitudeE7 = (position.longitude * 1e7).roundToInt(),
                ambiguityCellMinutes = position.cellMinutes.takeIf { position.ambiguity > 0 }
            ),
            outgoing
        )
    }

    private suspend fun emitWeather(contactId: String, weather: AprsWeather, now: Long) {
        emitActivity(
            contactId, ActivityType.TELEMETRY, now, conversationKeys[1],
            ActivityPayload.Telemetry(
                temperature = weather.temperatureC?.toFloat(),
                relativeHumidity = weather.humidityPercent?.toFloat(),
                barometricPressure = weather.pressureHpa?.toFloat(),
                windSpeed = weather.windSpeedMs?.toFloat(),
                windGust = weather.windGustMs?.toFloat(),
                windDirection = weather.windDirectionDeg,
                rain1h = weather.rain1hMm?.toFloat(),
                rain24h = weather.rain24hMm?.toFloat()
            )
        )
    }

    private fun generalKey(): String? = conversationKeys[0]

    // endregion

    // region automatic beacon

    /** Wake-up tick for the automatic beacon. The interval can change while the
     *  node runs, so this cannot be a fixed schedule: poll cheaply and send only
     *  once the configured interval has elapsed. */
    private fun startBeaconing(scope: CoroutineScope) {
        scope.launch {
            // Zero means no schedule has been set yet.
            var nextDue = 0L
            while (isActive) {
                // Failures while reading the config or the radio state count as beaconing being
                // off for this tick.
                val config = try {
                    station()
                        // A node with no position source has nothing to beacon.
                        ?.takeIf { it.beacon.intervalMs != null && it.beacon.hasSource }
                        // Only beacon while this radio is the active one.
                        ?.takeIf { isActiveRadio() }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope can stop the loop.
                    throw e
                } catch (e: Exception) {
                    null
                }
                val interval = config?.beacon?.intervalMs
                if (config == null || interval == null) {
                    delay(BEACON_TICK_MS)
                    // Off, or the radio is no longer ours: forget any accrued
                    // debt, so re-enabling restarts the full cadence rather
                    // than bursting out at once.
                    nextDue = 0L
                    continue
                }
                // With a 600000 ms interval and a first tick at 1000, nextDue becomes 601000. The
                // loop then sleeps in 30000 ms steps until that time.
                val now = clock()
                // First time running: wait a whole interval rather than beaconing
                // immediately.
                if (nextDue == 0L) nextDue = now + interval
                if (now < nextDue) {
                    // Short ticks keep the debt honest across a live interval
                    // reduction too.
                    delay(minOf(nextDue - now, BEACON_TICK_MS))
                    continue
                }
                // The next send is scheduled from the actual send time, so a late tick shifts the
                // cadence rather than triggering catch-up sends.
                nextDue = now + interval
                try {
                    beaconPosition(config, AprsPath.DEFAULT)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keep ticking: a failed beacon must not end the loop.
                    // Log why, so a silent station is diagnosable.
                    debugLog.log(
                        nodeId = nodeId, nodeShortName = logName, direction = DebugLogEntry.Direction.EVENT,
                        summary = "Beacon not sent: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Calls the station provider on every read, so the answer can change between reads.
     */
    val canTransmit: Boolean
        get() = station() != null

    // ============================================================================================
    // Sending. Everything needs a station; without one, nothing is sent.
    // ============================================================================================


    /** Transmits the station's position now. */
    suspend fun sendPosition(local: Boolean): Result<Unit> {
        val tx = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // This check runs before the throttle, so a rejected attempt does not start the wait.
        if (!tx.beacon.hasSource) {
            return Result.failure(IllegalStateException("Choose a position source for this identity first."))
        }
        val now = clock()
        // With a last send at 80_000 and now at 100_000, the gap of 20_000 is under 30_000, so
        // this fails. At 110_000 the send goes through.
        if (lastManualPositionMs?.let { now - it < MIN_INTERVAL_MS } == true) {
            return Result.failure(IllegalStateException("Sent moments ago. Wait a little before sending again."))
        }
        lastManualPositionMs = now
        // Any exception from beaconPosition, such as a missing phone fix, becomes a failed Result
        // here.
        return runCatching {
            val path = if (local) AprsPath.DIRECT else AprsPath.DEFAULT
            beaconPosition(tx, path)
        }
    }

    /** Transmits the station's status text now. */
    suspend fun sendStatus(local: Boolean): Result<Unit> {
        val tx = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // A status report carries at most 62 bytes of text.
        val text = clampToBytes(AprsEncoder.sanitizeFreeText(tx.statusText).trim(), 62)
        // Empty text is rejected before the throttle timestamp is touched.
        if (text.isEmpty()) return Result.failure(IllegalStateException("Set a status first."))
        val now = clock()
        if (lastManualStatusMs?.let { now - it < MIN_INTERVAL_MS } == true) {
            return Result.failure(IllegalStateException("Sent moments ago. Wait a little before sending again."))
        }
        lastManualStatusMs = now
        return runCatching {
            val path = if (local) AprsPath.DIRECT else AprsPath.DEFAULT
            transmit(tx, path, AprsEncoder.status(text))
            emitActivity(Contact.aprsId(tx.address.text), ActivityType.STATUS, clock(), generalKey(), ActivityPayload.Status(text), outgoing = true)
        }
    }

    private suspend fun beaconPosition(tx: AprsTxStation, path: AprsPath) {
        val plan = tx.beacon
        val (lat, lon) = when (plan.source) {
            // A FIXED source that lacks either coordinate returns without sending, and the caller
            // still gets success.
            AprsBeaconPlan.Source.FIXED -> (plan.fixedLatitude ?: return) to (plan.fixedLongitude ?: return)
            // A null fix throws, and sendPosition's runCatching turns that into a failure.
            AprsBeaconPlan.Source.PHONE -> phoneFix() ?: throw IllegalStateException("No position fix from the phone")
            AprsBeaconPlan.Source.OFF -> return
        }
        // The comment in a position report is limited to 43 bytes.
        val status = clampToBytes(AprsEncoder.sanitizeFreeText(tx.statusText).trim(), 43)
        val info = AprsEncoder.position(lat, lon, tx.symbol, plan.ambiguity, status, true)
        transmit(tx, path, info)
        // The position is recorded from the parsed packet, not from lat and lon, so it matches
        // what was encoded. If parsing does not give a Position, nothing is recorded.
        val pos = (AprsParser.parse(tx.tocall, info) as? AprsPacket.Position)?.position ?: return
        // Record the position just sent as our own outgoing position.
        emitPosition(Contact.aprsId(tx.address.text), pos, clock(), outgoing = true)
    }

    // ============================================================================================
    // Messaging
    // ============================================================================================

    /** Sends [body] on the channel in [channelSlot], `0` for General. */
    suspend fun sendChannelMessage(
        channelSlot: Int,
        body: String,
        path: AprsPath,
        replyId: String? = null,
        noGate: Boolean = false,
        keepPath: Boolean = false,
    ): Result<String> {
        if (channelSlot == GENERAL_SLOT) {
            return send("ALL", body, path, direct = false, replyToId = replyId, noGate = noGate, oneOff = keepPath)
        }
        // Slots 1 and 2 are read only; slots of 3 and above must match a hashtag channel.
        if (channelSlot < 3) {
            return Result.failure(IllegalStateException("This channel is read only."))
        }
        // Hashtag lookup needs the node's network, so a null network fails here.
        val network = networkId ?: return Result.failure(IllegalStateException("This node has no APRS network."))
        // The first stored channel with a matching slot is used.
        val channel = store.hashtagChannels(nodeId, network).firstOrNull { it.slot == channelSlot }
            ?: return Result.failure(IllegalStateException("This channel is not on the node."))
        return sendHashtag(channel, body, path, replyId, noGate = noGate, oneOff = keepPath)
    }

    /** Sends [text] to the station [toCallsign] (CALL-SSID). A non-null [routeVia] sends it along
     *  that route. */
    suspend fun sendDirectMessage(
        toCallsign: String,
        text: String,
        path: AprsPath,
        replyToId: String? = null,
        routeVia: List<String>? = null,
        wasTypedPath: Boolean = false,
    ): Result<String> = send(
        toCallsign.uppercase(),
        text, path, direct = true, replyToId = replyToId, via = routeVia,
        // A one-off send only applies when no explicit route is given.
        oneOff = wasTypedPath && routeVia == null,
    )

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
            channelId = channel.conversationKey,
            dmContactId = null,
            nodeId = nodeId,
            fromContactId = Contact.aprsId(tx.address.text),
            isOutgoing = true,
            body = body,
            replyToId = replyToId,
            timestampMs = now,
            // Only a one-off send records the hop start code of its path.
            hopStart = if (oneOff) path.hopStartCode else null,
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
            // The clock is read again here, so the SENT time can differ from timestampMs.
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

  /**
   * React to a message in a channel or a DM, sent over RF as a Ramble frame.
   * Best-effort: the reaction is not tracked or re-sent.
   */
  suspend fun sendReaction(replyId: String, emoji: String, path: AprsPath = AprsPath.DEFAULT): Result<Unit> {
    // Each lookup that comes up empty returns a failure rather than throwing, so callers receive
    // the reason inside the Result.
    val s = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
    val msg = store.getMessage(replyId) ?: return Result.failure(IllegalStateException("Message not found."))
    val ref = AprsRowRef.of(msg.id) ?: return Result.failure(IllegalStateException("This message has no APRS message ID to react to."))
    val nid = networkId ?: return Result.failure(IllegalStateException("This node has no APRS network."))

    // The reaction goes where the message lives:
    //  * general channel -> the general scope.
    //  * DM   -> a Ramble station only.
    //  * other channel -> the hashtag channel it was read in.
    val scope = when {
      // The general channel is matched before the null check, because a DM is identified by having
      // no channelId.
      msg.channelId != null && msg.channelId == generalKey() -> RambleFrame.Scope.General
      msg.channelId == null -> {
        val contactId = msg.dmContactId ?: return Result.failure(IllegalStateException("Message not found."))
        val contact = store.getContact(contactId)
          ?: return Result.failure(IllegalStateException("Message not found."))
        val call = contact.hexUserId
        // A DM reaction is only sent when the contact is a Ramble station, and its callsign is
        // uppercased for the frame.
        if (!isRambleStation(call)) {
          return Result.failure(IllegalStateException("$call cannot see reactions."))
        }
        RambleFrame.Scope.Direct(call.uppercase())
      }
      else -> {
        val channels = store.hashtagChannels(nodeId, nid)
        val channelId = channels.firstOrNull { it.conversationKey == msg.channelId }?.channelId
          ?: return Result.failure(IllegalStateException("Reactions are not sent in this channel."))
        RambleFrame.Scope.Hashtag(channelId)
      }
    }

    // Sanitizing and then trimming can leave nothing, for example an emoji string of only
    // whitespace, which is rejected before anything is transmitted.
    val text = RambleFrame.sanitizeText(emoji).trim()
    if (text.isEmpty()) return Result.failure(IllegalArgumentException("Nothing to send."))

    runCatching {
      val frame = RambleFrame.Reaction(scope = scope, target = ref, emoji = text)
      transmit(s, path, RambleFrame.encode(frame))
    }.onFailure { if (it is CancellationException) throw it; return Result.failure(it) }

    // The reaction is stored and emitted only after the transmit succeeded, with the sender id
    // built from the station address, so local state marks it SENT.
    runCatching {
      val reaction = Reaction(
        messageId = msg.id,
        fromContactId = Contact.aprsId(s.address.text),
        emoji = text,
        timestampMs = clock(),
        sendState = SendState.SENT,
      )
      store.addReaction(reaction)
      _events.emit(ProtocolEvent.ReactionReceived(reaction))
    }.onFailure { return Result.failure(it) }

    return Result.success(Unit)
  }

  suspend fun resend(
    rowId: String,
    addressee: String,
    text: String,
    path: AprsPath,
    noGate: Boolean = false,
  ): Result<String> {
    val to = addressee.uppercase()
    // Cancels every pending retry job for this row and removes its entry, so an earlier attempt
    // cannot keep firing alongside the new send.
    stateMutex.withLock { pendingDms.entries.filter { it.value.rowId == rowId }.forEach { it.value.job?.cancel(); pendingDms.remove(it.key) } }
    retryBoard.clear(rowId)
    store.updateSendState(rowId, SendState.SENDING, null)
    // Any addressee other than ALL counts as direct; for example, "all" uppercases to ALL and goes
    // out as a non-direct message.
    return send(addressee = to, text = text, path = path, direct = to != "ALL", existingRowId = rowId, noGate = noGate)
  }

    /*
     * Stops the pending retries of the DM behind this row and clears its
     * next-retry details on the retry board. The lookup runs under the
     * state mutex.
     */
    suspend fun cancelRetries(rowId: String) {
        // Only the lookup holds the lock. A row with no pending DM returns without touching the
        // board or the log.
        val pending = stateMutex.withLock { pendingDms.values.find { it.rowId == rowId } }
            ?: return
        pending.job?.cancel()
        // The board changes only if the row already has an entry, and copy keeps its other fields.
        retryBoard.status.value[rowId]?.let {
            retryBoard.set(rowId, it.copy(nextAttemptAtMs = null, giveUpAtMs = null))
        }
        debugLog.log(
            nodeId,
            logName,
            DebugLogEntry.Direction.EVENT,
            "DM to ${pending.to}: retries stopped by the user",
        )
    }

    /*
     * Resend one channel message from its row: the three fixed slots go out
     * as a message to ALL, any other slot through its hashtag channel on
     * this node's APRS network.
     */
    suspend fun resendChannel(
        rowId: String,
        slot: Int,
        text: String,
        path: AprsPath,
        replyToId: String?,
        noGate: Boolean = false,
    ): Result<String> {
        // Slots 0 to 2 match FIXED_CHANNELS, so slot 2 goes to ALL, while slot 3 needs a hashtag
        // channel.
        if (slot < 3) return resend(rowId, "ALL", text, path, noGate)
        val network = networkId
            ?: return Result.failure(IllegalStateException("This node has no APRS network."))
        // Takes the first channel with this slot, and fails if there is none.
        val channel = store.hashtagChannels(nodeId, network).firstOrNull { it.slot == slot }
            ?: return Result.failure(IllegalStateException("This channel is not on the node."))
        return sendHashtag(channel, text, path, replyToId, existingRowId = rowId, noGate = noGate)
    }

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
        existingRowId: String? = null,
        replyToId: String? = null,
        via: List<String>? = null,
        noGate: Boolean = false,
        oneOff: Boolean = false,
    ): Result<String> {
        val activeStation = station()
            ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // tx, not activeStation, is what every later step uses: its identity key, its address and
        // each transmission.
        val tx = if (noGate) activeStation.copy(noGate = true) else activeStation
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
            fromContactId = Contact.aprsId(tx.address.text),
            isOutgoing = true,
            body = body,
            replyToId = replyToId,
            timestampMs = now,
            hopStart = path.hopStartCode.takeIf { oneOff },
            sendState = SendState.SENDING,
            toHexId = addressee.takeIf { direct },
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
        // Re-send the same frame after each delay, then wait out the ack budget.
        pending.job = scope.launch { armRetriesBody(pending, attempts, key) }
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
        // The time is stored before sending, so a failed ack still blocks a retry for 30 seconds.
        lastAckMs[key] = now
        // Keep the table bounded: past 500 entries, drop 250.
        if (lastAckMs.size > 500) {
            // At 501 entries this leaves 251, taken in the map's iteration order.
            for (stale in lastAckMs.keys.take(250)) {
                lastAckMs.remove(stale)
            }
        }
        val scope = protocolScope ?: return
        scope.launch { sendAckTask(station, from, messageId) }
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

    // --- Transmit ------------------------------------------------------------

    /**
     * Send an already-encoded info field as a KISS-wrapped AX.25 frame.
     *
     * Serialized and spaced. Returns the frame in TNC2 form so the caller
     * can log it.
     */
    internal suspend fun transmit(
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
            debugLog.log(nodeId, logName, DebugLogEntry.Direction.OUT, "APRS frame", it)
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
        channelKey: String?,
        payload: ActivityPayload,
        outgoing: Boolean = false,
    ) {
        // The id joins node, type name, contact and time, plus ":out" for outgoing records. This
        // keeps incoming and outgoing records of the same contact, type and millisecond distinct.
        val record = ActivityRecord(
            id = "$nodeId:activity:${type.name}:$contactId:$now${if (outgoing) ":out" else ""}",
            nodeId = nodeId,
            channelId = channelKey,
            fromContactId = contactId,
            packetType = type,
            timestampMs = now,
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
                nodeId, logName, DebugLogEntry.Direction.OUT,
                "KISS persistence 255, slot time 10 ms",
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other failure is
            // logged and the method returns normally.
            throw e
        } catch (e: Exception) {
            debugLog.log(
                nodeId, logName, DebugLogEntry.Direction.EVENT,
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
                    nodeId, logName, DebugLogEntry.Direction.EVENT,
                    "Liveness probe failed: ${e.message}",
                )
            }
        }
    }

    /** One-line description of a decoded packet. */
    private fun describe(p: AprsPacket): String = when (p) {
        is AprsPacket.Position -> "Position ${p.position.symbol}"
        is AprsPacket.Message -> "Message to ${p.addressee}"
        is AprsPacket.Ack -> "Ack ${p.messageId} to ${p.addressee}"
        is AprsPacket.Rej -> "Rej ${p.messageId} to ${p.addressee}"
        is AprsPacket.TelemetryDefinition -> "Telemetry ${p.kind}"
        is AprsPacket.Status -> "Status"
        is AprsPacket.Weather -> "Weather"
        is AprsPacket.Telemetry -> "Telemetry"
        is AprsPacket.ObjectReport -> "Object ${p.name}"
        is AprsPacket.Item -> "Item ${p.name}"
        is AprsPacket.ThirdParty -> "Third-party from ${p.source}: ${describe(p.packet)}"
        is AprsPacket.Query -> "Query ${p.query}"
        is AprsPacket.Capabilities -> "Capabilities"
        is AprsPacket.UserDefined -> "User-defined {${p.userId}${p.type}"
        is AprsPacket.Unknown -> "Unparsed: ${p.reason}"
    }

    /** A cached station record — its role, symbol and reported details. */
    private data class KnownStation(
        val role: ContactRole?,
        val symbol: String?,
        val hardware: String?,
        val comment: String? = null,
        val phg: String? = null,
    )

    /** A sent DM awaiting acknowledgement. */
    internal class PendingDm(
        val rowId: String,
        val to: String,
        val info: ByteArray,
        val path: AprsPath,
        /** Path that carried the DM; null until known. */
        var via: List<String>? = null,
        /** The pending job for this DM, if any. */
        var job: Job? = null,
    )

    /**
     * RAMBLE_HARDWARE is computed once, when the companion is initialised. RETRY_DELAYS_MS holds
     * two waits, 30 s then 60 s.
     */
    companion object {
        const val ACK_INTERVAL_MS = 30_000L
        /**
         * This is the longest sleep per tick, which bounds how long it takes to notice a config
         * change.
         */
        const val BEACON_TICK_MS = 30_000L
        const val COOLDOWN = "Sent moments ago. Wait a little before sending again."
        // How long a sent frame is kept for matching digipeated repeats: 5 minutes.
        const val ECHO_TTL_MS = 300_000L
        const val EXTENSION_TTL_MS = 300_000L
        const val FINAL_ACK_WAIT_MS = 60_000L
        const val GENERAL_ADDRESSEE = "ALL"
        /** The slot of the General channel. */
        const val GENERAL_SLOT = 0
        const val LIVENESS_PROBE_INTERVAL_MS = 60_000L
        /** Minimum time between two manual sends of the same kind. */
        const val MIN_INTERVAL_MS = 30_000L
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
        const val LIVE_LIMIT = 300
        const val ROUTE_WINDOW_MS = 60_000L

        /** Hardware name for this app's own `APZRMB` tocall. */
        val RAMBLE_HARDWARE = AprsDeviceId.describe("APZRMB")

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
