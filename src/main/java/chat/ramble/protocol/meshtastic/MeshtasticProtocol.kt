/*
 * The Meshtastic protocol class, and pure, stateless helpers for Meshtastic handling: a firmware
 * version gate, a classifier that marks events as secret-bearing, a contact merge that keeps a
 * stored role, and a relay-aware attempt count.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.message.DeliveryEvent
import chat.ramble.domain.message.DeliveryEventKind
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.message.meshtasticDeliveryEventKind
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportSendException
import chat.ramble.protocol.UNCONFIRMED_SEND_REASON
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser.Event
import chat.ramble.util.ContactKeyChange
import chat.ramble.util.currentTimeMs
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * True when the firmware version is 2.7.22 or newer, so a LoRa config
 * can be applied live. Only the first three dot-separated parts are
 * read; if fewer than three of them are numeric the answer is false.
 */
fun firmwareSupportsLiveLoraReconfigure(version: String): Boolean {
    // Example: "2.7.22-beta" splits into 2, 7 and "22-beta"; the last part fails toIntOrNull, so
    // only two numbers remain and the result is false, as it is for "2.8".
    val parts = version.split('.').take(3).mapNotNull { it.toIntOrNull() }
    if (parts.size < 3) return false
    val (major, minor, patch) = parts
    // Compares part by part: 3.0.0 is decided true at major, 2.6.99 false at minor and 2.7.21
    // false at patch.
    return when {
        major != 2 -> major > 2
        minor != 7 -> minor > 7
        else -> patch >= 22
    }
}

/**
 * Identifies FromRadio events that carry configuration or secret-bearing
 * content: channels, LoRa config, own node info, config completion, the
 * admin config / module config / channel responses and device metadata.
 */
internal fun Event.carriesSecrets(): Boolean =
    this is Event.ChannelReceived ||
        this is Event.LoRaConfigReceived ||
        this is Event.MyNodeInfoReceived ||
        this is Event.ConfigCompleteReceived ||
        this is Event.AdminConfigResponse ||
        this is Event.AdminModuleConfigResponse ||
        this is Event.AdminChannelResponse ||
        this is Event.DeviceMetadataReceived

/**
 * When an incoming update reports CLIENT but a different, known role
 * (neither CLIENT nor UNKNOWN) is stored, keep the stored role.
 * Otherwise [incoming] is returned unchanged.
 */
fun keepLiveRole(
    incoming: Contact,
    stored: ContactRole?,
): Contact {
    // Only an incoming CLIENT can be overridden. Any stored role other than null, CLIENT or
    // UNKNOWN replaces it in a copy, while a non-CLIENT incoming role always wins.
    if (incoming.role != ContactRole.CLIENT) return incoming
    if (stored == null) return incoming
    if (stored == ContactRole.CLIENT) return incoming
    if (stored == ContactRole.UNKNOWN) return incoming
    return incoming.copy(role = stored)
}

/**
 * Returns [reported] as the first-attempt count only when it is positive
 * and none of the message's relays carries its own tx-attempt count;
 * otherwise null.
 */
fun firstRepeatAttempts(
    msg: Message,
    reported: Int,
): Int? =
    reported.takeIf { it > 0 && msg.relays.none { relay -> relay.txAttempts != null } }


/**
 * Meshtastic protocol processor: runs the want_config handshake with a radio over a
 * [MeshtasticFramer], keeps the node's config, channel and contact caches, persists incoming
 * messages, contacts and delivery states, and emits [ProtocolEvent]s.
 *
 * Lifecycle: [start] sends want_config_id and handles FromRadio frames (HANDSHAKE → SYNCING →
 * READY) until the link fails or the scope is cancelled.
 */
@Suppress("TooManyFunctions", "LargeClass", "TooGenericExceptionCaught")
class MeshtasticProtocol internal constructor(
    internal val nodeId: String,
    private val transport: Transport,
    private val nodeRepository: NodeRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    internal val messageRepository: MessageRepository,
    internal val contactRepository: ContactRepository,
    internal val debugLog: DebugLogManager,
    // Whether channel text carries our short name as an invisible trailer.
    private val shortNameForwardingEnabled: suspend () -> Boolean = alwaysFalse,
    // Told the new revision whenever a cached config section changes.
    private val onConfigCacheChanged: (Long) -> Unit = {},
    // Keeps the signal of each relay heard, for the relay history and the network test.
    private val relaySignalRepository: RelaySignalRepository? = null,
) {
    /** A NodeInfo frame waiting for the batched contact writer. */
    internal data class DeferredNodeInfo(
        val contact: Contact,
        val isCached: Boolean,
        val wasHeard: Boolean,
        val hops: Int?,
        val snr: Float?,
        val rssi: Int?,
        val relayNodeId: String?,
        val rxTimeMs: Long,
        val meshPacketId: Long,
        val channelIndex: Int,
        val toNodeNum: Long,
    )

    /** Presence held back until the node's network id is known. */
    internal data class PendingPresence(
        val contactId: String,
        val contact: Contact,
        val hops: Int?,
        val snr: Float?,
        val lastSeenMs: Long,
    )

    // An outgoing traceroute or ping waiting for its answer: target contact, send time and whether
    // a ping goes to our own node, whose ack is then its answer.
    private data class PendingRequest(val contactId: String, val sentAtMs: Long, val toSelf: Boolean = false)

    internal val framer = MeshtasticFramer(transport)
    internal val stateMutex = Mutex()

    internal val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ProtocolEvent> = _events.asSharedFlow()

    // Admin responses (config, module config, channel) for callers that wait on one.
    internal val adminEvents = MutableSharedFlow<MeshtasticPacketParser.Event>(extraBufferCapacity = 16)

    private val _myNodeId = MutableStateFlow<Long?>(null)
    /** Our node number, null until my_info arrives. */
    val myNodeId: StateFlow<Long?> = _myNodeId.asStateFlow()

    @Volatile
    internal var state = ProtocolState.HANDSHAKE
    @Volatile
    internal var lastHandshakeProgressMs = 0L
    internal var logTag = "Meshtastic"

    @Volatile
    internal var myHex = ""
    private var myNodeNum = 0L
    private var myShortName = ""
    private var myLongName = ""
    private var ownUser: ByteArray? = null
    private var firmwareVersion = ""
    private var loraConfig: MeshtasticPacketParser.Event.LoRaConfigReceived? = null
    private var protocolScope: CoroutineScope? = null

    // packet id → (message id, send time)
    internal var pendingSends: Map<Long, Pair<String, Long>> = emptyMap()
    private val pendingTraceroutes = mutableMapOf<Long, PendingRequest>()
    private val pendingPings = mutableMapOf<Long, PendingRequest>()
    private val networkTests = mutableSetOf<Long>()

    // Raw sections cached from the config stream and admin responses, keyed by section index.
    internal var cachedConfigSections: Map<Int, ByteArray> = emptyMap()
    internal var cachedModuleConfigSections: Map<Int, ByteArray> = emptyMap()
    internal var cachedChannelSections: Map<Int, ByteArray> = emptyMap()
    private var configCacheRevision = 0L
    internal var configStreamComplete = CompletableDeferred<Unit>()

    @Volatile
    internal var cachedNetworkId: String? = null
    internal var networkConfirmed = false
    internal var replayPresenceSuppressed = false
    internal var heldReplayContacts: Map<String, Contact> = emptyMap()
    private val pendingPresence = LinkedHashMap<String, PendingPresence>()
    private val hexToContactId = mutableMapOf<String, String>()
    private val channelIndexToId = mutableMapOf<Int, String>()
    private val knownConversationKeys = mutableSetOf<String>()
    private val nodeInfoQueue = Channel<DeferredNodeInfo>(Channel.UNLIMITED)

    // ── Session ──────────────────────────────────────────────────────────────

    /**
     * Runs one session: loads the node's network and contact lookups, subscribes to the radio,
     * sends want_config_id and handles every frame until the link fails or [scope] is cancelled.
     */
    suspend fun start(scope: CoroutineScope) {
        protocolScope = scope
        state = ProtocolState.HANDSHAKE
        lastHandshakeProgressMs = currentTimeMs()
        val node = nodeRepository.getById(nodeId)
        cachedNetworkId = node?.networkId
        networkConfirmed = node?.networkId != null
        contactRepository.getAll()
            .filter { it.protocol == NodeProtocol.MESHTASTIC }
            .forEach { hexToContactId[it.hexUserId.lowercase()] = it.id }
        loadChannelAssignments(channelAssignmentRepository.getForNode(nodeId))
        channelAssignmentRepository.observeForNode(nodeId)
            .onEach { loadChannelAssignments(it) }
            .launchIn(scope)
        scope.launch { drainDeferredNodeInfo(nodeInfoQueue) }

        val configId = Random.nextInt(1, Int.MAX_VALUE)
        try {
            coroutineScope {
                // Subscribed before want_config goes out, so no frame of the reply is missed.
                val receiver = launch(start = CoroutineStart.UNDISPATCHED) {
                    framer.incomingPackets.collect(RawFrameCollector(this@MeshtasticProtocol, configId, scope))
                }
                debugLog.log(nodeId, logTag, DebugLogEntry.Direction.OUT, "WantConfig id=$configId")
                framer.send(framer.buildWantConfig(configId))
                // Handshake watchdog: a radio that sends nothing while handshaking ends the session.
                val watchdog = launch {
                    while (state == ProtocolState.HANDSHAKE) {
                        delay(HANDSHAKE_CHECK_MS)
                        if (state == ProtocolState.HANDSHAKE &&
                            currentTimeMs() - lastHandshakeProgressMs > HANDSHAKE_TIMEOUT_MS
                        ) {
                            error("No answer to want_config within ${HANDSHAKE_TIMEOUT_MS / 1000} s")
                        }
                    }
                }
                val keepalive = if (framer.needsAppKeepalive) {
                    launch {
                        while (isActive) {
                            delay(KEEPALIVE_INTERVAL_MS)
                            framer.send(framer.buildHeartbeat())
                        }
                    }
                } else {
                    null
                }
                // The session ends with the incoming stream.
                receiver.invokeOnCompletion {
                    watchdog.cancel()
                    keepalive?.cancel()
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _events.emit(ProtocolEvent.Error(e.message ?: "Disconnected", isTransportError = true))
            throw e
        } finally {
            withContext(NonCancellable) {
                settleInFlightSends()
                protocolScope = null
            }
        }
    }

    /** Sends a heartbeat when the handshake is done; false while it is not. */
    suspend fun sendLivenessPing(): Boolean {
        if (state != ProtocolState.READY) return false
        framer.send(framer.buildHeartbeat())
        return true
    }

    /** Presence stashed while no network was known is written once one is. */
    suspend fun onNetworkAssociated(networkId: String?) {
        val toFlush = stateMutex.withLock {
            if (cachedNetworkId == networkId) return
            val wasUnassociated = cachedNetworkId == null
            cachedNetworkId = networkId
            networkConfirmed = networkId != null
            knownConversationKeys.clear()
            if (wasUnassociated && networkId != null) {
                val held = heldReplayContacts.values.toList()
                heldReplayContacts = emptyMap()
                pendingPresence.values.toList().also { pendingPresence.clear() } to held
            } else {
                emptyList<PendingPresence>() to emptyList<Contact>()
            }
        }
        if (networkId == null) return
        // Channels the handshake stored before the network was known are linked to it now.
        stateMutex.withLock { channelIndexToId.keys.toList() }.forEach { conversationKeyForSlot(it) }
        val (stashed, held) = toFlush
        val items = stashed.map { it.contact to ContactNetworkPresence(it.contactId, networkId, nodeId, it.lastSeenMs, it.hops) } +
            held.map { it to ContactNetworkPresence(it.id, networkId, nodeId, it.lastSeenMs) }
        if (items.isNotEmpty()) contactRepository.upsertAll(items)
    }

    private suspend fun loadChannelAssignments(assignments: List<ChannelAssignment>) {
        stateMutex.withLock {
            channelIndexToId.clear()
            assignments.forEach { channelIndexToId[it.slotIndex] = it.channelId }
        }
    }

    // ── Frame handling ───────────────────────────────────────────────────────

    /** Caches the raw config, module config and channel sections a FromRadio frame carries. */
    internal fun cacheConfigSectionsFromFromRadio(bytes: ByteArray) {
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                FROMRADIO_CONFIG -> oneofSection(reader.readBytes())?.let { (index, section) ->
                    cachedConfigSections = cachedConfigSections + (index to section)
                    bumpConfigCacheRevision()
                }
                FROMRADIO_MODULE_CONFIG -> oneofSection(reader.readBytes())?.let { (index, section) ->
                    cachedModuleConfigSections = cachedModuleConfigSections + (index to section)
                    bumpConfigCacheRevision()
                }
                FROMRADIO_CHANNEL -> {
                    val channel = reader.readBytes()
                    cachedChannelSections = cachedChannelSections + (channelIndexOf(channel) to channel)
                    bumpConfigCacheRevision()
                }
                else -> reader.skipCurrent()
            }
        }
    }

    // Config and ModuleConfig are oneofs: field N holds section N-1.
    private fun oneofSection(bytes: ByteArray): Pair<Int, ByteArray>? {
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            if (reader.wireType == WIRE_LEN) return (tag - 1) to reader.readBytes()
            reader.skipCurrent()
        }
        return null
    }

    private fun channelIndexOf(channel: ByteArray): Int {
        val reader = ProtoReader(channel)
        while (reader.hasNext()) {
            if (reader.readTag() == 1) return reader.readVarint().toInt()
            reader.skipCurrent()
        }
        return 0
    }

    internal fun bumpConfigCacheRevision() {
        onConfigCacheChanged(++configCacheRevision)
    }

    /** Reports a packet heard over the air, keyed by sender and packet id. */
    internal suspend fun emitPacketHeard(header: MeshtasticPacketParser.HeardPacketHeader) {
        if (header.from == myNodeNum) return
        val category = when (header.portnum) {
            null -> PacketCategory.ENCRYPTED
            1 -> PacketCategory.MESSAGE
            3 -> PacketCategory.POSITION
            4 -> PacketCategory.NODE_INFO
            67 -> PacketCategory.TELEMETRY
            70 -> PacketCategory.TRACEROUTE
            else -> PacketCategory.OTHER
        }
        val hex = header.from.toString(16).padStart(8, '0')
        _events.emit(
            ProtocolEvent.PacketHeard(resolveSenderId(hex), category, currentTimeMs(), "$hex:${header.packetId}"),
        )
    }

    /** Applies one parsed FromRadio event. */
    internal suspend fun processEvent(event: Event, configId: Long, scope: CoroutineScope) {
        when (event) {
            is Event.MyNodeInfoReceived -> {
                myNodeNum = event.nodeNum
                myHex = event.hexId
                _myNodeId.value = event.nodeNum
                if (state == ProtocolState.HANDSHAKE) state = ProtocolState.SYNCING
            }
            is Event.NodeInfoReceived -> {
                val contact = event.contact
                if (contact.hexUserId.equals(myHex, ignoreCase = true)) {
                    myShortName = contact.shortName.orEmpty()
                    myLongName = contact.longName.orEmpty()
                    ownUser = event.userProto
                    if (myShortName.isNotEmpty()) logTag = myShortName
                    _events.emit(
                        ProtocolEvent.MyInfoReceived(myHex, myShortName, myLongName, contact.role.name, isUnmessageable = false),
                    )
                    return
                }
                nodeInfoQueue.send(
                    DeferredNodeInfo(
                        contact = contact,
                        isCached = event.isCached,
                        wasHeard = contact.lastSeenMs > 0L,
                        hops = event.hops,
                        snr = event.snr,
                        rssi = event.rssi,
                        relayNodeId = event.relayNodeId,
                        rxTimeMs = event.rxTimeMs,
                        meshPacketId = event.meshPacketId,
                        channelIndex = event.channelIndex,
                        toNodeNum = event.toNodeNum,
                    ),
                )
            }
            is Event.ChannelReceived -> upsertChannelAndEmit(event.slotIndex, event.name, event.psk)
            is Event.LoRaConfigReceived -> {
                loraConfig = event
                _events.emit(radioConfigOf(event))
            }
            is Event.ConfigCompleteReceived -> {
                configStreamComplete.complete(Unit)
                if (state != ProtocolState.READY) {
                    state = ProtocolState.READY
                    transport.onBulkSyncComplete()
                    debugLog.log(nodeId, logTag, DebugLogEntry.Direction.EVENT, "Handshake complete (config id ${event.configId})")
                    _events.emit(ProtocolEvent.HandshakeComplete)
                }
            }
            is Event.DeviceMetadataReceived -> {
                firmwareVersion = event.firmwareVersion
                _events.emit(ProtocolEvent.FirmwareVersionReceived(event.firmwareVersion))
            }
            is Event.TextMessageReceived -> handleTextMessage(event)
            is Event.ReactionReceived -> {
                val reaction = event.reaction.copy(fromContactId = resolveContactId(event.reaction.fromContactId))
                messageRepository.addReaction(reaction)
                _events.emit(ProtocolEvent.ReactionReceived(reaction))
            }
            is Event.AckReceived -> handleAck(event)
            is Event.TracerouteReceived -> handleTraceroute(event)
            is Event.PositionReceived -> handlePosition(event)
            is Event.DeviceMetricsReceived -> {
                if (event.fromHex.equals(myHex, ignoreCase = true)) {
                    _events.emit(ProtocolEvent.DeviceMetricsReceived(event.channelUtilization, event.batteryLevel, event.voltage))
                } else {
                    emitTelemetry(
                        event.fromHex, event.channelIndex, event.snr, event.relayNodeId, event.meshPacketId, event.rxTimeMs,
                        ActivityPayload.Telemetry(batteryLevel = event.batteryLevel, voltage = event.voltage, channelUtilization = event.channelUtilization),
                    )
                }
            }
            is Event.EnvironmentMetricsReceived -> emitTelemetry(
                event.fromHex, event.channelIndex, event.snr, event.relayNodeId, event.meshPacketId, event.rxTimeMs,
                ActivityPayload.Telemetry(
                    temperature = event.temperature,
                    relativeHumidity = event.relativeHumidity,
                    barometricPressure = event.barometricPressure,
                    iaq = event.iaq,
                ),
            )
            is Event.LocalStatsReceived -> if (event.fromHex.equals(myHex, ignoreCase = true)) {
                _events.emit(ProtocolEvent.RadioQualityReceived(noiseFloorDbm = event.noiseFloorDbm))
            }
            is Event.StatusMessageReceived -> {
                val contactId = resolveContactId(event.contactId)
                contactRepository.updateStatusMessage(contactId, event.status, receptionTimeMs(event.rxTimeMs))
            }
            is Event.PingRequestReceived -> _events.emit(
                ProtocolEvent.ActivityReceived(
                    ActivityRecord(
                        id = inboundActivityId(ActivityType.PING, currentTimeMs(), event.fromHex),
                        nodeId = nodeId,
                        fromContactId = resolveContactId(event.fromContactId),
                        packetType = ActivityType.PING,
                        timestampMs = event.timestampMs,
                        rxSnr = event.rxSnr,
                        isDirectedToUser = isDirectedToUser(event.toNodeNum),
                    ),
                ),
            )
            is Event.MeshBeaconReceived -> {
                val lora = loraConfig
                _events.emit(
                    ProtocolEvent.MeshBeaconDetected(
                        senderContactId = resolveContactId(event.fromContactId),
                        senderHexId = event.fromHex,
                        message = event.message,
                        hasOfferChannel = event.hasOfferChannel,
                        offerChannelNum = event.offerChannelNum,
                        offerChannelName = event.offerChannelName,
                        offerChannelPsk = event.offerChannelPsk,
                        offerRegion = event.offerRegion,
                        offerPreset = event.offerPreset,
                        heardRegion = lora?.region,
                        heardBandwidthHz = lora?.let { MeshtasticPacketParser.bandwidthKhzToHz(effectiveBandwidthKhz(it)) },
                        heardSpreadFactor = lora?.let { if (it.usePreset) MeshtasticPacketParser.defaultSpreadFactor(it.modemPreset) else it.spreadFactor },
                        heardAtMs = currentTimeMs(),
                    ),
                )
            }
            is Event.QueueStatus -> {
                // A non-zero result means the radio refused the packet.
                val pending = pendingSends[event.meshPacketId]
                if (event.res != 0 && pending != null) {
                    markSendFailed(pending.first, event.meshPacketId, "radio queue refused the packet (${event.res})")
                }
            }
            is Event.AdminConfigResponse -> {
                cachedConfigSections = cachedConfigSections + (event.configType to event.sectionBytes)
                bumpConfigCacheRevision()
                adminEvents.emit(event)
            }
            is Event.AdminModuleConfigResponse -> {
                cachedModuleConfigSections = cachedModuleConfigSections + (event.moduleType to event.sectionBytes)
                bumpConfigCacheRevision()
                adminEvents.emit(event)
            }
            is Event.AdminChannelResponse -> {
                cachedChannelSections = cachedChannelSections + (event.channelIndex to event.channelBytes)
                bumpConfigCacheRevision()
                adminEvents.emit(event)
            }
            is Event.TelemetryReceived, Event.Unknown -> Unit
        }
    }

    private suspend fun handleTextMessage(event: Event.TextMessageReceived) {
        val parsed = event.message
        // The same packet heard again keeps its first copy.
        if (messageRepository.getById(parsed.id) != null) return
        val fromContactId = resolveContactId(parsed.fromContactId)
        val fromHex = parsed.fromContactId.removePrefix(Contact.PROVISIONAL_MT_PREFIX)
        val isDm = isDirectedToUser(event.toNodeNum)
        val message = if (isDm) {
            parsed.copy(fromContactId = fromContactId, dmContactId = fromContactId)
        } else {
            val convKey = conversationKeyForSlot(event.channelIndex) ?: run {
                debugLog.log(nodeId, logTag, DebugLogEntry.Direction.EVENT, "Text dropped: no conversation mapped for slot ${event.channelIndex}")
                return
            }
            parsed.copy(fromContactId = fromContactId, channelId = convKey)
        }
        if (isDm) {
            messageRepository.insertAndTrimDm(message, fromContactId)
        } else {
            messageRepository.insertAndTrimChannel(message, message.channelId!!)
        }
        event.senderShortNameHint?.let { contactRepository.setShortNameHint(fromContactId, fromHex, it, currentTimeMs()) }
        recordReception(fromContactId, message.hops, message.snr, message.rssi, message.relayNodeId, message.timestampMs)
        _events.emit(ProtocolEvent.MessageReceived(message))
    }

    private suspend fun handleAck(event: Event.AckReceived) {
        val requestId = event.requestId
        stateMutex.withLock {
            // Our radio's implicit ack leaves a ping to another node waiting for that node's own ack.
            val ping = pendingPings[requestId]
            if (ping != null && !ping.toSelf && event.errorCode == 0 && event.fromHex.equals(myHex, ignoreCase = true)) {
                ping
            } else {
                pendingPings.remove(requestId)
            }
        }?.let { ping ->
            // The pinged node's own ack is its answer, recorded as a traceroute's reply is; our
            // radio's implicit ack only says the ping went out.
            if (event.errorCode == 0 && !event.fromHex.equals(myHex, ignoreCase = true)) {
                val now = currentTimeMs()
                _events.emit(
                    ProtocolEvent.ActivityReceived(
                        ActivityRecord(
                            id = "$nodeId:ping:$requestId", nodeId = nodeId, fromContactId = ping.contactId,
                            packetType = ActivityType.PING, timestampMs = now, rxSnr = event.snr,
                            roundTripMs = now - ping.sentAtMs, relayNodeId = event.relayNodeHex, isOutgoing = true,
                        ),
                    ),
                )
            }
            _events.emit(
                ProtocolEvent.PingAck(
                    requestId = requestId,
                    toContactId = ping.contactId,
                    errorCode = event.errorCode,
                    fromSelf = event.fromHex.equals(myHex, ignoreCase = true),
                    snr = event.snr,
                    rssi = event.rssi,
                    roundTripMs = currentTimeMs() - ping.sentAtMs,
                    hops = event.hops,
                    relayNodeHex = event.relayNodeHex,
                ),
            )
            return
        }
        if (stateMutex.withLock { requestId in networkTests }) {
            _events.emit(
                ProtocolEvent.NetworkTestRepeat(requestId, event.errorCode, event.relayNodeHex, event.rssi, event.snr, event.hops),
            )
            return
        }
        val pending = stateMutex.withLock {
            pendingSends[requestId]?.also { pendingSends = pendingSends - requestId }
        } ?: return
        val messageId = pending.first
        val message = messageRepository.getById(messageId) ?: return
        if (event.errorCode != 0) {
            messageRepository.updateSendState(
                messageId, SendState.FAILED, message.relays, null, null, routingErrorName(event.errorCode),
            )
            if (message.dmContactId != null) recordDeliveryEvent(message, event, requestId)
            return
        }
        val now = currentTimeMs()
        val fromDestination = message.dmContactId != null && !event.fromHex.equals(myHex, ignoreCase = true)
        val relays = event.relayNodeHex
            ?.takeIf { !fromDestination }
            ?.let { message.relays + RelayInfo(it, event.rssi, event.snr, event.hops, now) }
            ?: message.relays
        val sendState = when {
            fromDestination -> SendState.DELIVERED
            event.relayNodeHex != null -> SendState.REPEATED
            else -> SendState.SENT
        }
        messageRepository.updateSendState(
            messageId, sendState, relays, if (sendState == SendState.REPEATED) now else null,
            if (fromDestination) now else null,
        )
        firstRepeatAttempts(message, event.txAttempts)?.let { messageRepository.updateTxAttempts(messageId, it) }
    }

    /**
     * Records why the mesh refused our DM [message]. When our own node has no key for the
     * recipient, the key Ramble holds is pushed to the node and the DM sent again; when Ramble
     * holds two different keys for it, the user is asked which to use.
     */
    private suspend fun recordDeliveryEvent(message: Message, event: Event.AckReceived, requestId: Long) {
        val fromSelf = event.fromHex.equals(myHex, ignoreCase = true)
        val recipient = contactRepository.getById(message.dmContactId ?: return)
        val kind = if (fromSelf && event.errorCode == PKI_SEND_FAIL_PUBLIC_KEY && recipient?.publicKey != null) {
            if (ContactKeyChange.conflicting(recipient, contactRepository.getByHex(recipient.hexUserId)) != null) {
                DeliveryEventKind.KEY_CONFLICT
            } else {
                protocolScope?.launch { retryAfterKeyPush(recipient, message, requestId) }
                DeliveryEventKind.KEY_PUSHED
            }
        } else {
            meshtasticDeliveryEventKind(event.errorCode, fromSelf) ?: return
        }
        messageRepository.addDeliveryEvent(
            DeliveryEvent(
                id = "${message.id}:$requestId",
                messageId = message.id,
                kind = kind,
                timestampMs = currentTimeMs(),
                // Our own node's reports name the recipient, except a give-up, which concerns our node.
                fromContactId = when {
                    !fromSelf -> resolveSenderId(event.fromHex)
                    kind == DeliveryEventKind.GAVE_UP -> null
                    else -> message.dmContactId
                },
                errorCode = event.errorCode,
            ),
        )
    }

    private suspend fun handleTraceroute(event: Event.TracerouteReceived) {
        val request = stateMutex.withLock { pendingTraceroutes.remove(event.requestId) }
        val now = currentTimeMs()
        // Each hop carries its SNR in quarter dB; the entry after the last hop is the target's.
        fun routeData(hops: List<String>, snr: List<Int>): String? =
            hops.takeIf { it.isNotEmpty() }
                ?.mapIndexed { i, hex -> snr.getOrNull(i)?.let { "$hex:$it" } ?: hex }
                ?.joinToString(",")
        val record = ActivityRecord(
            id = if (request != null) "$nodeId:trace:${event.requestId}" else inboundActivityId(ActivityType.TRACEROUTE, event.meshPacketId, event.fromHex),
            nodeId = nodeId,
            channelId = conversationKeyForSlot(event.channelIndex),
            fromContactId = request?.contactId ?: resolveContactId(event.fromContactId),
            packetType = ActivityType.TRACEROUTE,
            timestampMs = now,
            routeData = routeData(event.routeHexIds, event.snrRawValues),
            routeBackData = routeData(event.routeBackHexIds, event.snrBackRawValues),
            hopStart = event.hopStart,
            hopLimit = event.hopLimit,
            rxSnr = event.rxSnr,
            targetSnr = event.snrRawValues.getOrNull(event.routeHexIds.size)?.let { it / 4f },
            roundTripMs = request?.let { now - it.sentAtMs },
            relayNodeId = event.relayNodeId,
            isOutgoing = request != null,
            isDirectedToUser = isDirectedToUser(event.toNodeNum),
        )
        _events.emit(ProtocolEvent.ActivityReceived(record))
        // A traceroute of others that passed through us shows the hops its sender took to reach us.
        val networkId = cachedNetworkId
        if (request == null && networkId != null) {
            val leg = overheardInboundLeg(
                event.routeHexIds, event.snrRawValues, event.routeBackHexIds, event.snrBackRawValues,
                isReply = event.requestId != 0L, myHex = myHex,
            )
            if (leg != null && isResolvablePath(leg.hops, myHex)) {
                contactRepository.updateInboundPath(resolveSenderId(event.fromHex), networkId, leg.hops, now)
            }
        }
    }

    private suspend fun handlePosition(event: Event.PositionReceived) {
        val contactId = resolveContactId(event.fromContactId)
        val lat = event.latitudeE7
        val lon = event.longitudeE7
        if (lat != null && lon != null) {
            contactRepository.updatePosition(contactId, GeoPosition(lat * 1e-7, lon * 1e-7), receptionTimeMs(event.rxTimeMs))
        }
        _events.emit(
            ProtocolEvent.ActivityReceived(
                ActivityRecord(
                    id = inboundActivityId(ActivityType.POSITION, event.meshPacketId, event.fromHex),
                    nodeId = nodeId,
                    channelId = conversationKeyForSlot(event.channelIndex),
                    fromContactId = contactId,
                    packetType = ActivityType.POSITION,
                    timestampMs = receptionTimeMs(event.rxTimeMs),
                    rxSnr = event.snr,
                    relayNodeId = event.relayNodeId,
                    relays = relaySeed(event.relayNodeId, event.rssi, event.snr, event.hops),
                    payloadJson = Json.encodeToString(
                        ActivityPayload.serializer(),
                        ActivityPayload.Position(
                            latitudeE7 = lat,
                            longitudeE7 = lon,
                            fixTimeSeconds = event.fixTimeSeconds,
                            sentTimeSeconds = event.sentTimeSeconds,
                        ),
                    ),
                    isDirectedToUser = isDirectedToUser(event.toNodeNum),
                ),
            ),
        )
    }

    private suspend fun emitTelemetry(
        fromHex: String,
        channelIndex: Int,
        snr: Float?,
        relayNodeId: String?,
        meshPacketId: Long,
        rxTimeMs: Long,
        payload: ActivityPayload.Telemetry,
    ) {
        _events.emit(
            ProtocolEvent.ActivityReceived(
                ActivityRecord(
                    id = inboundActivityId(ActivityType.TELEMETRY, meshPacketId, fromHex),
                    nodeId = nodeId,
                    channelId = conversationKeyForSlot(channelIndex),
                    fromContactId = resolveSenderId(fromHex),
                    packetType = ActivityType.TELEMETRY,
                    timestampMs = receptionTimeMs(rxTimeMs),
                    rxSnr = snr,
                    relayNodeId = relayNodeId,
                    payloadJson = Json.encodeToString(ActivityPayload.serializer(), payload),
                ),
            ),
        )
    }

    private fun radioConfigOf(event: Event.LoRaConfigReceived): ProtocolEvent.RadioConfigReceived {
        val bandwidthKhz = effectiveBandwidthKhz(event)
        val override = event.frequency.takeIf { it > 0f }
        val frequency = override ?: if (event.frequencySlot > 0) {
            MeshtasticPacketParser.computeChannelFrequency(event.region, event.frequencySlot, bandwidthKhz)
        } else {
            MeshtasticPacketParser.computeAutoChannelFrequency(event.region, bandwidthKhz, "", event.usePreset, event.modemPreset)
        }
        return ProtocolEvent.RadioConfigReceived(
            usePreset = event.usePreset,
            modemPreset = event.modemPreset,
            txEnabled = event.txEnabled,
            bandwidth = bandwidthKhz,
            spreadFactor = if (event.usePreset) MeshtasticPacketParser.defaultSpreadFactor(event.modemPreset) else event.spreadFactor,
            codingRate = if (event.usePreset) MeshtasticPacketParser.defaultCodingRate(event.modemPreset) else event.codingRate,
            frequencySlot = event.frequencySlot,
            frequency = frequency,
            frequencyOverride = override,
            region = event.region,
            txPower = event.txPower,
            frequencyHz = MeshtasticPacketParser.mhzToHz(frequency).takeIf { it > 0L },
            bandwidthHz = MeshtasticPacketParser.bandwidthKhzToHz(bandwidthKhz),
        )
    }

    private fun effectiveBandwidthKhz(event: Event.LoRaConfigReceived): Int =
        if (event.usePreset) MeshtasticPacketParser.defaultBandwidthKhz(event.modemPreset) else event.bandwidth

    /**
     * Records a device channel slot: the name and PSK become a shared Channel bound to the slot,
     * linked to the node's network when it has one, and announced as ChannelDiscovered.
     */
    private suspend fun upsertChannelAndEmit(slotIndex: Int, name: String, psk: ByteArray?) {
        val channel = channelRepository.findOrCreate(
            protocol = NodeProtocol.MESHTASTIC,
            name = name,
            psk = psk ?: ByteArray(0),
        )
        channelAssignmentRepository.upsert(
            ChannelAssignment(
                id = ChannelAssignment.idFor(nodeId, slotIndex),
                nodeId = nodeId,
                channelId = channel.id,
                slotIndex = slotIndex,
                deviceReportedName = name,
            ),
        )
        stateMutex.withLock { channelIndexToId[slotIndex] = channel.id }
        conversationKeyForSlot(slotIndex)
        _events.emit(ProtocolEvent.ChannelDiscovered(name, slotIndex))
    }

    // ── Helpers shared with the extension files ─────────────────────────────

    internal suspend fun conversationKeyForSlot(slotIndex: Int): String? {
        val channelId = stateMutex.withLock { channelIndexToId[slotIndex] } ?: return null
        val networkId = cachedNetworkId ?: return null
        val conversationKey = NetworkChannel.idFor(networkId, channelId)
        if (conversationKey !in knownConversationKeys) {
            networkChannelRepository.findOrCreate(networkId, channelId)
            knownConversationKeys.add(conversationKey)
        }
        return conversationKey
    }

    /** The contact id known for [hex], else the provisional id built from it. */
    internal fun resolveSenderId(hex: String): String {
        val key = hex.removePrefix("!").lowercase()
        return hexToContactId[key] ?: Contact.provisionalMeshtasticId(key)
    }

    // A provisional id from the parser is swapped for the contact id known for its hex.
    private fun resolveContactId(id: String): String =
        if (id.startsWith(Contact.PROVISIONAL_MT_PREFIX)) resolveSenderId(id.removePrefix(Contact.PROVISIONAL_MT_PREFIX)) else id

    internal fun mergeHexToContactId(pairs: List<Pair<String, String>>) {
        pairs.forEach { (hex, id) -> hexToContactId[hex] = id }
    }

    internal fun stashPending(presence: PendingPresence) {
        pendingPresence[presence.contactId] = presence
    }

    internal fun presenceFor(contact: Contact, hops: Int?): ContactNetworkPresence? {
        val networkId = cachedNetworkId ?: return null
        return ContactNetworkPresence(contact.id, networkId, nodeId, contact.lastSeenMs, hops)
    }

    /** Keeps a stored non-client role when a batch entry reports CLIENT. */
    internal suspend fun keepLiveRoles(stack: MutableList<DeferredNodeInfo>) {
        for (i in stack.indices) {
            val stored = contactRepository.getById(stack[i].contact.id)?.role
            val kept = keepLiveRole(stack[i].contact, stored)
            if (kept !== stack[i].contact) stack[i] = stack[i].copy(contact = kept)
        }
    }

    internal suspend fun recordReception(
        senderId: String,
        hopCount: Int?,
        snr: Float?,
        rssi: Int?,
        viaNodeId: String?,
        receivedAt: Long,
    ) {
        val networkId = cachedNetworkId ?: return
        contactRepository.updateLastSeen(senderId, networkId, nodeId, receivedAt, hopCount, snr)
        // The signal was measured on the copy the relay sent, so it is the relay's.
        viaNodeId?.let { relaySignalRepository?.record(networkId, nodeId, it, receivedAt, rssi, snr) }
    }

    internal fun receptionTimeMs(rxTimeMs: Long): Long = rxTimeMs.takeIf { it > 0L } ?: currentTimeMs()

    internal fun inboundActivityId(type: ActivityType, meshPacketId: Long, hexUserId: String): String =
        "$nodeId:${type.name}:${hexUserId.lowercase()}:$meshPacketId"

    internal fun relaySeed(relayNodeId: String?, rssi: Int?, snr: Float?, hops: Int?): List<RelayInfo> =
        relayNodeId?.let { listOf(RelayInfo(it, rssi, snr, hops, currentTimeMs())) } ?: emptyList()

    /** Records one of our own broadcasts as an outgoing activity, as MeshCore does for its adverts. */
    private suspend fun emitOutboundActivity(type: ActivityType, packetId: Long, channelIndex: Int, payload: ActivityPayload) {
        _events.emit(
            ProtocolEvent.ActivityReceived(
                ActivityRecord(
                    id = "$nodeId:activity:${type.name}:$packetId:out",
                    nodeId = nodeId,
                    channelId = conversationKeyForSlot(channelIndex),
                    fromContactId = resolveSenderId(myHex),
                    packetType = type,
                    timestampMs = currentTimeMs(),
                    isOutgoing = true,
                    payloadJson = Json.encodeToString(ActivityPayload.serializer(), payload),
                ),
            ),
        )
    }

    internal fun isDirectedToUser(toNodeNum: Long): Boolean = myNodeNum != 0L && toNodeNum == myNodeNum

    internal suspend fun shortNameForwarding(): Boolean = shortNameForwardingEnabled()

    private fun newPacketId(): Long = Random.nextLong(1L, 0xFFFFFFFFL)

    private fun hexToNodeNum(hex: String): Long = hex.removePrefix("!").toLongOrNull(16) ?: 0L

    // ── Sending ──────────────────────────────────────────────────────────────

    // Returns false when the frame could not be handed to the transport; the message is then marked.
    internal suspend fun sendMessageFrame(frame: ByteArray, messageId: String, packetId: Long): Boolean {
        return try {
            framer.send(frame)
            true
        } catch (e: CancellationException) {
            markSendFailed(messageId, packetId, "send interrupted")
            throw e
        } catch (e: Exception) {
            if (e is TransportSendException && e.mayHaveArrived) {
                markSendFailed(messageId, packetId, UNCONFIRMED_SEND_REASON, SendState.UNCONFIRMED)
            } else {
                markSendFailed(messageId, packetId, e.message ?: "transport error")
            }
            false
        }
    }

    // Runs even when the caller is cancelled, so the stored state never stays SENDING.
    internal suspend fun markSendFailed(
        messageId: String,
        packetId: Long,
        reason: String,
        state: SendState = SendState.FAILED,
    ) {
        withContext(NonCancellable) {
            stateMutex.withLock { pendingSends = pendingSends - packetId }
            val message = messageRepository.getById(messageId) ?: return@withContext
            if (message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(messageId, state, message.relays, null, null, reason)
            }
        }
    }

    /** A hop-0 send gets no relayed ACK, so it counts as sent once written. */
    internal suspend fun settleZeroHopSend(messageId: String, packetId: Long) {
        stateMutex.withLock { pendingSends = pendingSends - packetId }
        val message = messageRepository.getById(messageId) ?: return
        if (message.sendState == SendState.SENDING) {
            messageRepository.updateSendState(messageId, SendState.SENT, message.relays, null)
        }
    }

    /** Pending sends older than [ACK_TIMEOUT_MS] are dropped and their messages left unconfirmed. */
    internal suspend fun sweepExpired() {
        val cutoff = currentTimeMs() - ACK_TIMEOUT_MS
        val expired = stateMutex.withLock {
            val old = pendingSends.filterValues { it.second < cutoff }
            pendingSends = pendingSends - old.keys
            pendingTraceroutes.values.removeAll { it.sentAtMs < cutoff }
            pendingPings.values.removeAll { it.sentAtMs < cutoff }
            old
        }
        for ((_, entry) in expired) {
            val message = messageRepository.getById(entry.first) ?: continue
            if (message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(entry.first, SendState.UNCONFIRMED, message.relays, null, null, "no acknowledgement")
            }
        }
    }

    /** Drops every pending send and marks messages still SENDING as unconfirmed. */
    internal suspend fun settleInFlightSends() {
        val inFlight = stateMutex.withLock {
            pendingSends.values.map { it.first }.also { pendingSends = emptyMap() }
        }
        for (messageId in inFlight) {
            val message = messageRepository.getById(messageId)
            if (message != null && message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(messageId, SendState.UNCONFIRMED, message.relays, null, null, UNCONFIRMED_SEND_REASON)
            }
        }
    }

    /** Waits until no message send is waiting for its ACK, at most [SEND_SETTLE_TIMEOUT_MS]. */
    internal suspend fun awaitSendingFinished() {
        withTimeoutOrNull(SEND_SETTLE_TIMEOUT_MS) {
            while (stateMutex.withLock { pendingSends.isNotEmpty() }) delay(SEND_SETTLE_POLL_MS)
        }
    }

    /**
     * Sends [text] as a broadcast on the channel at [channelIndex].
     *
     * A new outgoing message is stored locally, while a retry of [existingMessageId]
     * resets that row to SENDING. The message is dropped when no conversation is
     * mapped to the slot.
     */
    suspend fun sendTextMessage(
        channelIndex: Int,
        text: String,
        replyToId: String? = null,
        fromContactId: String? = null,
        existingMessageId: String? = null,
        reuseWirePacketId: Boolean = false,
        hopLimit: Int? = null,
    ) {
        // Reuse the wire packet id when retrying an existing message so recipients can
        // dedup it; the id is the part of the message id after the last ':'.
        val packetId = if (existingMessageId != null && reuseWirePacketId) {
            // With "n1:4660" this yields 4660; a suffix that is not numeric falls back to a fresh
            // random id.
            existingMessageId.substringAfterLast(":").toLongOrNull()
                ?: Random.nextLong(1L, 0xFFFFFFFFL)
        } else {
            // The range runs from 1 up to but not including 0xFFFFFFFF, so a generated id is never 0
            // and fits in 32 bits.
            Random.nextLong(1L, 0xFFFFFFFFL)
        }
        // Meshtastic's `reply_id` is a packet id: take the part after the last ':'
        // of the local reply id.
        val wireReplyId: Long? = replyToId?.substringAfterLast(":")?.toLongOrNull()

        // hasRecipient is false because every frame here goes to the broadcast destination.
        val budget = MessageBudget.meshtasticTextLimit(
            isDm = false,
            isReply = wireReplyId != null,
        )
        // When short-name forwarding is on, the sender's short name is added to the
        // text so the originator stays identifiable after relaying.
        val senderTag = if (shortNameForwarding()) {
            contactRepository.getById(resolveSenderId(myHex))?.shortName
        } else {
            null
        }
        // When append returns null, the text is sent without the tag.
        val prefixed = MeshtasticSenderHint.append(
            body = text,
            shortName = senderTag,
            maxBytes = budget,
        ) ?: text
        // Broadcast destination.
        val payload = framer.buildTextMessage(
            toNodeNum = 0xFFFFFFFFL,
            channelIndex = channelIndex,
            text = prefixed,
            packetId = packetId,
            replyId = wireReplyId,
            hopLimit = hopLimit,
        )

        val effectiveKey = conversationKeyForSlot(channelIndex)
        // The send is dropped after the frame is built but before anything is stored, registered or
        // transmitted.
        if (effectiveKey == null) {
            // No conversation is configured at this slot, so there is nothing to
            // attach the message to.
            debugLog.log(
                nodeId = nodeId,
                nodeShortName = logTag,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Send dropped: no conversation mapped for slot $channelIndex",
            )
            return
        }
        // A new id takes the form "nodeId:packetId", which is the form that retries and reply ids
        // split on ':' to read back.
        val messageId = existingMessageId ?: "$nodeId:$packetId"
        // The stored payload is the original text, not the text with the sender tag.
        val localMessage = Message(
            id = messageId,
            channelId = effectiveKey,
            dmContactId = null,
            nodeId = nodeId,
            fromContactId = fromContactId ?: resolveSenderId(myHex),
            isOutgoing = true,
            body = text,
            replyToId = replyToId,
            timestampMs = currentTimeMs(),
            hopStart = hopLimit,
            isRead = true,
            sendState = SendState.SENDING,
        )
        if (existingMessageId != null) {
            // Retry: reset the existing row to SENDING and clear its sent frames.
            messageRepository.updateSendState(
                messageId = messageId,
                sendState = SendState.SENDING,
                relays = emptyList(),
                lastRepeatTimestampMs = null,
                ackedAtMs = null,
            )
        } else {
            // Insert the new row and trim the conversation in one step.
            messageRepository.insertAndTrimChannel(localMessage, effectiveKey)
        }

        sweepExpired()
        // The map is replaced rather than changed in place, under stateMutex.
        stateMutex.withLock {
            // Keyed by packet id, so a retry replaces the previous entry.
            pendingSends = pendingSends + (packetId to (messageId to currentTimeMs()))
        }
        // The event is emitted before transmission, so listeners get it even when the send fails.
        _events.emit(ProtocolEvent.MessageReceived(localMessage))

        val sent = sendMessageFrame(
            frame = payload,
            messageId = messageId,
            packetId = packetId,
        )
        // When the frame send fails, the function returns without settling the message.
        if (!sent) return
        // A hop-0 send gets no relayed acknowledgement, so it is settled right away.
        if (hopLimit == 0) {
            settleZeroHopSend(messageId, packetId)
            return
        }
    }

    /**
     * Sends [text] as a direct message to [toNodeNum] and stores it as outgoing; a retry of
     * [existingMessageId] resets that row to SENDING.
     */
    suspend fun sendDirectMessage(
        toHexId: String,
        toNodeNum: Long,
        text: String,
        fromContactId: String?,
        replyToId: String? = null,
        existingMessageId: String? = null,
        wantAck: Boolean = true,
        reuseWirePacketId: Boolean = false,
        hopLimit: Int? = null,
    ) {
        // A resend keeps its old wire id only when reuseWirePacketId is set and the text after the
        // last colon parses, so "x:123" gives 123; otherwise a random id is drawn from 1 up to, but
        // excluding, 0xFFFFFFFF.
        val packetId = existingMessageId
            ?.takeIf { reuseWirePacketId }
            ?.substringAfterLast(":")
            ?.toLongOrNull()
            ?: Random.nextLong(1L, 0xFFFFFFFFL)

        // Null when there is no reply or its suffix is not numeric.
        val replyToPacketId = replyToId?.substringAfterLast(":")?.toLongOrNull()

        val packet = framer.buildTextMessage(
            toNodeNum = toNodeNum,
            channelIndex = 0,
            text = text,
            packetId = packetId,
            wantAck = wantAck,
            replyId = replyToPacketId,
            hopLimit = hopLimit,
        )

        val ourContactId = resolveSenderId(toHexId)
        // A resend keeps its stored id even when it goes out under a new packet id.
        val msgId = existingMessageId ?: "$nodeId:$packetId"
        // For example, "!A1B2" becomes "a1b2".
        val normalizedDestinationId = toHexId.removePrefix("!").lowercase()
        val message = Message(
            id = msgId,
            channelId = null,
            dmContactId = ourContactId,
            nodeId = nodeId,
            fromContactId = fromContactId ?: resolveSenderId(myHex),
            isOutgoing = true,
            body = text,
            replyToId = replyToId,
            timestampMs = currentTimeMs(),
            hopStart = hopLimit,
            isRead = true,
            sendState = SendState.SENDING,
            toHexId = normalizedDestinationId,
        )
        if (existingMessageId == null) {
            messageRepository.insertAndTrimDm(message, ourContactId)
        } else {
            messageRepository.updateDestination(msgId, normalizedDestinationId)
            messageRepository.updateSendState(msgId, SendState.SENDING, emptyList(), null, null)
        }
        sweepExpired()
        stateMutex.withLock {
            // The entry maps the wire id to the message id and send time.
            pendingSends = pendingSends + (packetId to Pair(msgId, currentTimeMs()))
        }
        _events.emit(ProtocolEvent.MessageReceived(message))

        debugLog.log(
            nodeId,
            logTag,
            DebugLogEntry.Direction.OUT,
            "DM → !$normalizedDestinationId id=$packetId ${packet.size}B" +
                if (existingMessageId != null) {
                    if (reuseWirePacketId) " (resend, same id)" else " (resend, new id)"
                } else {
                    ""
                },
        )
        val written = sendMessageFrame(packet, msgId, packetId)
        // On failure it returns with the message still SENDING and its pending entry kept.
        if (!written) {
            debugLog.log(
                nodeId,
                logTag,
                DebugLogEntry.Direction.EVENT,
                "DM id=$packetId not written to the radio",
            )
            return
        }
        debugLog.log(
            nodeId,
            logTag,
            DebugLogEntry.Direction.EVENT,
            "DM id=$packetId written to the radio",
        )
        // Zero-hop sends are settled only after a successful write.
        if (hopLimit == 0) settleZeroHopSend(msgId, packetId)
    }

    /**
     * Sends [emoji] as a reaction to the message [replyId]: on the channel at [slotIndex], or to
     * the other party when that message is a direct message.
     */
    suspend fun sendReaction(replyId: String, emoji: String, fromId: String?, slotIndex: Int) {
        val wireReplyId = replyId.substringAfterLast(":").toLongOrNull() ?: return
        val target = messageRepository.getById(replyId)
        val toNodeNum = when {
            target?.dmContactId == null -> MeshtasticPacketParser.BROADCAST_NODE_NUM
            target.isOutgoing -> hexToNodeNum(target.toHexId ?: "")
            else -> hexToNodeNum(contactRepository.getById(target.fromContactId)?.hexUserId ?: "")
        }
        val channelIndex = if (toNodeNum == MeshtasticPacketParser.BROADCAST_NODE_NUM) slotIndex else 0
        framer.send(framer.buildReaction(toNodeNum, channelIndex, wireReplyId, emoji, newPacketId()))
        val reaction = Reaction(replyId, fromId ?: resolveSenderId(myHex), emoji, currentTimeMs(), SendState.SENT)
        messageRepository.addReaction(reaction)
        _events.emit(ProtocolEvent.ReactionReceived(reaction))
    }

    /** Sends a routing ping to [destination]; returns its packet id, which its ACK echoes. */
    suspend fun sendPing(
        toContactId: String,
        destination: Long,
        channelIndex: Int = 0,
        wantResponse: Boolean = true,
    ): Long {
        val packetId = newPacketId()
        sweepExpired()
        stateMutex.withLock { pendingPings[packetId] = PendingRequest(toContactId, currentTimeMs(), toSelf = destination == myNodeNum) }
        framer.send(framer.buildRoutingPing(myNodeNum, destination, channelIndex, packetId, wantResponse))
        return packetId
    }

    /** Starts a traceroute to [contactHex]; the reply becomes an outgoing TRACEROUTE activity. */
    suspend fun sendTraceroute(contactHex: String, longHex: Long, channelIndex: Int, hopLimit: Int?): Long {
        // No hop limit means the node's configured one, else Meshtastic's default of 3.
        val hopLimit = hopLimit ?: configuredHopLimit() ?: 3
        val packetId = newPacketId()
        sweepExpired()
        stateMutex.withLock { pendingTraceroutes[packetId] = PendingRequest(resolveSenderId(contactHex), currentTimeMs()) }
        debugLog.log(nodeId, logTag, DebugLogEntry.Direction.OUT, "Traceroute → !$contactHex id=$packetId hops=$hopLimit")
        framer.send(framer.buildTracerouteRequest(myNodeNum, longHex, channelIndex, packetId, hopLimit))
        return packetId
    }

    /** Broadcasts our node info on [channelIndex]; a [hopLimit] of 0 keeps it local. */
    suspend fun broadcastNodeInfo(shortName: String, longName: String, channelIndex: Int, hopLimit: Int?) {
        val packetId = newPacketId()
        framer.send(
            framer.buildNodeInfoBroadcast(myHex, shortName, longName, packetId, channelIndex, hopLimit, ownUser),
        )
        emitOutboundActivity(ActivityType.NODE_INFO, packetId, channelIndex, ActivityPayload.NodeInfo(shortName = shortName, longName = longName))
    }

    /** Asks [hexUserId] for its node info, sending ours with the request. */
    suspend fun requestUserInfo(hexUserId: String) {
        framer.send(
            framer.buildNodeInfoRequest(myHex, myShortName, myLongName, hexToNodeNum(hexUserId), newPacketId(), ownUser),
        )
    }

    suspend fun sendPositionUpdate(latitudeE7: Int, longitudeE7: Int, hopLimit: Int? = null) {
        val packetId = newPacketId()
        framer.send(framer.buildPositionBroadcast(myNodeNum, latitudeE7, longitudeE7, packetId, hopLimit))
        // The position goes out on the primary channel.
        emitOutboundActivity(ActivityType.POSITION, packetId, 0, ActivityPayload.Position(latitudeE7 = latitudeE7, longitudeE7 = longitudeE7))
    }

    suspend fun requestOwnPosition() {
        framer.send(framer.buildOwnPositionRequest(myNodeNum, newPacketId()))
    }

    suspend fun setFixedPosition(latitudeE7: Int, longitudeE7: Int, altitudeMeters: Int) {
        framer.send(framer.buildSetFixedPosition(myNodeNum, latitudeE7, longitudeE7, altitudeMeters, newPacketId()))
    }

    suspend fun removeFixedPosition() {
        framer.send(framer.buildRemoveFixedPosition(myNodeNum, newPacketId()))
    }

    suspend fun setFavoriteOnNode(hexUserId: String, isFavorite: Boolean) {
        framer.send(framer.buildSetFavoriteNode(myNodeNum, hexToNodeNum(hexUserId), isFavorite, newPacketId()))
    }

    suspend fun setIgnoredOnNode(hexUserId: String, isIgnored: Boolean) {
        framer.send(framer.buildSetIgnoredNode(myNodeNum, hexToNodeNum(hexUserId), isIgnored, newPacketId()))
    }

    /** Removes [nodeNum] from the radio's node database. */
    suspend fun removeContactByNodenum(nodeNum: Long) {
        framer.send(framer.buildRemoveByNodenum(myNodeNum, nodeNum, newPacketId()))
    }

    /** Forgets [contactId] here and removes it from the radio's node database. */
    suspend fun forgetContact(contactId: String) {
        val hex = stateMutex.withLock {
            val entry = hexToContactId.entries.firstOrNull { it.value == contactId } ?: return
            hexToContactId.remove(entry.key)
            entry.key
        }
        removeContactByNodenum(hexToNodeNum(hex))
    }

    /**
     * Imports [contact] into the radio's node database (with its public key, so DMs can be
     * encrypted to it). False when the contact has no usable node number.
     */
    suspend fun addContactToNode(contact: Contact): Boolean {
        val nodeNum = hexToNodeNum(contact.hexUserId)
        if (nodeNum == 0L) return false
        val user = buildProto {
            writeTag(1, WIRE_LEN)
            writeBytes("!${contact.hexUserId.removePrefix("!").lowercase()}".encodeToByteArray())
            contact.longName?.let { writeTag(2, WIRE_LEN); writeBytes(it.encodeToByteArray()) }
            contact.shortName?.let { writeTag(3, WIRE_LEN); writeBytes(it.encodeToByteArray()) }
            contact.publicKey?.let { writeTag(8, WIRE_LEN); writeBytes(it) }
        }
        val sharedContact = buildProto {
            writeTag(1, WIRE_VARINT) // SharedContact.node_num
            writeVarint(nodeNum)
            writeTag(2, WIRE_LEN) // SharedContact.user
            writeBytes(user)
        }
        framer.send(framer.buildAddContact(myNodeNum, sharedContact, newPacketId()))
        stateMutex.withLock { hexToContactId[contact.hexUserId.lowercase()] = contact.id }
        return true
    }

    // ── Config ───────────────────────────────────────────────────────────────

    /** Writes channel [index] with [name] and [psk]; true once the write reached the radio. */
    suspend fun sendSetChannel(index: Int, name: String, psk: ByteArray?, positionPrecision: Int? = null): Boolean {
        framer.send(framer.buildSetChannel(myNodeNum, index, name, psk, newPacketId(), positionPrecision))
        // get_channel_request is 1-based; the answer refreshes the cached section.
        framer.send(framer.buildGetChannelRequest(myNodeNum, index + 1, newPacketId()))
        return true
    }

    /** Disables channel [index] on the radio. */
    suspend fun sendDeleteChannel(index: Int): Boolean {
        framer.send(framer.buildDeleteChannel(myNodeNum, index, newPacketId()))
        cachedChannelSections = cachedChannelSections - index
        bumpConfigCacheRevision()
        stateMutex.withLock { channelIndexToId.remove(index) }
        return true
    }

    /** Writes config section [configType] (device 0, position 1, LoRa 5, security 7, …). */
    suspend fun applyConfigSection(configType: Int, sectionBytes: ByteArray) {
        framer.send(framer.buildSetConfig(myNodeNum, configType, sectionBytes, newPacketId()))
        cachedConfigSections = cachedConfigSections + (configType to sectionBytes)
        bumpConfigCacheRevision()
    }

    suspend fun applyModuleConfigSection(moduleType: Int, sectionBytes: ByteArray) {
        framer.send(framer.buildSetModuleConfig(myNodeNum, moduleType, sectionBytes, newPacketId()))
        cachedModuleConfigSections = cachedModuleConfigSections + (moduleType to sectionBytes)
        bumpConfigCacheRevision()
    }

    /** Whether writing config section [configType] makes the radio reboot and drop the link. */
    fun configWriteDropsLink(configType: Int): Boolean =
        configType != LORA_CONFIG || !firmwareSupportsLiveLoraReconfigure(firmwareVersion)

    /** Module config writes always reboot the radio. */
    fun moduleConfigWriteDropsLink(moduleType: Int): Boolean = true

    /**
     * Runs [block] between begin_edit_settings and commit_edit_settings, so the radio applies
     * the writes in one go. When the commit reboots the radio ([dropsLink]), a commit that fails
     * because the link went down is not an error.
     */
    suspend fun <T> inEditTransaction(dropsLink: Boolean = true, block: suspend () -> T): T {
        framer.send(framer.buildBeginEditSettings(myNodeNum, newPacketId()))
        val result = runEditBlock(block)
        if (dropsLink) commitEditSettingsCatching() else commitEditSettings()
        return result
    }

    internal suspend fun commitEditSettings() {
        framer.send(framer.buildCommitEditSettings(myNodeNum, newPacketId()))
    }

    fun cachedSecuritySection(): ByteArray? = cachedConfigSections[SECURITY_CONFIG]

    fun cachedLoraSection(): ByteArray? = cachedConfigSections[LORA_CONFIG]

    fun cachedPositionSection(): ByteArray? = cachedConfigSections[POSITION_CONFIG]

    fun cachedChannelSection(index: Int): ByteArray? = cachedChannelSections[index]

    /** The security section, asked of the radio when it is not cached yet; null on timeout. */
    suspend fun fetchSecuritySection(): ByteArray? {
        cachedSecuritySection()?.let { return it }
        val scope = protocolScope ?: return null
        val reply = CompletableDeferred<ByteArray>()
        // Subscribed before the request goes out, so the answer cannot be missed.
        val waiter = scope.launch(start = CoroutineStart.UNDISPATCHED, block = securityWaiter(reply))
        framer.send(framer.buildGetConfigRequest(myNodeNum, SECURITY_CONFIG, newPacketId()))
        return withTimeoutOrNull(ADMIN_REPLY_TIMEOUT_MS, awaitSectionBlock(reply)).also { waiter.cancel() }
    }

    /** The cached config, module config and channel sections; see [fetchFullConfigBlock]. */
    suspend fun fetchFullConfig(
        forceRefresh: Boolean,
        onProgress: suspend (completed: Int, total: Int) -> Unit,
    ): DeviceConfigSerializer.RawDeviceConfig = fetchFullConfigBlock(forceRefresh, onProgress)

    fun cachedStatusMessage(): String? =
        cachedModuleConfigSections[STATUS_MESSAGE_MODULE]?.let { DeviceConfigSerializer.readStatusMessage(it) }

    /** Firmware that reports the status-message module supports it. */
    fun supportsStatusMessage(): Boolean = cachedModuleConfigSections.containsKey(STATUS_MESSAGE_MODULE)

    suspend fun setStatusMessage(status: String) {
        val current = cachedModuleConfigSections[STATUS_MESSAGE_MODULE] ?: ByteArray(0)
        applyModuleConfigSection(STATUS_MESSAGE_MODULE, DeviceConfigSerializer.withStatusMessage(current, status))
    }

    /** Sets the radio's owner names; the short name stays as it is. */
    suspend fun setOwnerLongName(longName: String) = setOwner(longName, myShortName)

    suspend fun setOwner(longName: String, shortName: String) {
        framer.send(framer.buildSetOwner(myNodeNum, longName, shortName, newPacketId()))
        myLongName = longName
        myShortName = shortName
    }

    suspend fun reboot(seconds: Int) {
        framer.send(framer.buildReboot(myNodeNum, seconds, newPacketId()))
    }

    /** Sets the radio clock to the phone's. */
    suspend fun setTime() {
        framer.send(framer.buildSetTime(myNodeNum, (currentTimeMs() / 1000).toInt(), newPacketId()))
    }

    /** The hop limit from the radio's LoRa config, null while unknown. */
    fun configuredHopLimit(): Int? = loraConfig?.hopLimit?.takeIf { it > 0 }

    /**
     * Resends with the LoRa coding rate raised to [BOOSTED_CODING_RATE] for the duration of
     * [send], then restores the previous LoRa section. Radios that would reboot on the change,
     * or that already use the highest rate, get [fallbackSend] instead.
     */
    suspend fun resendWithBoostedCodingRate(
        onBoosted: () -> Unit,
        onRestored: () -> Unit,
        send: suspend () -> Unit,
        fallbackSend: suspend () -> Unit,
    ) {
        val lora = cachedLoraSection()
        val current = lora?.let { DeviceConfigSerializer.readLoRaCodingRate(it) } ?: 0
        if (lora == null || configWriteDropsLink(LORA_CONFIG) || current >= BOOSTED_CODING_RATE) {
            fallbackSend()
            return
        }
        applyConfigSection(LORA_CONFIG, DeviceConfigSerializer.withLoRaCodingRate(lora, BOOSTED_CODING_RATE))
        onBoosted()
        try {
            send()
            awaitBoostedSend { awaitSendingFinished() }
        } finally {
            withContext(NonCancellable) {
                applyConfigSection(LORA_CONFIG, lora)
                onRestored()
            }
        }
    }

    /**
     * Broadcasts a network test probe on [channelIndex]; each repeat of it comes back as a
     * [ProtocolEvent.NetworkTestRepeat] with the returned id.
     */
    suspend fun sendNetworkTest(channelIndex: Int): Long {
        val packetId = newPacketId()
        stateMutex.withLock { networkTests.add(packetId) }
        framer.send(framer.buildNetworkTestProbe(myNodeNum, channelIndex, packetId, NETWORK_TEST_HOP_LIMIT))
        return packetId
    }

    /** Stops reporting repeats of the probe [probeId]. */
    suspend fun clearNetworkTest(probeId: Long) {
        stateMutex.withLock { networkTests.remove(probeId) }
    }

    private fun routingErrorName(code: Int): String = when (code) {
        1 -> "NO_ROUTE"
        2 -> "GOT_NAK"
        3 -> "TIMEOUT"
        4 -> "NO_INTERFACE"
        5 -> "MAX_RETRANSMIT"
        6 -> "NO_CHANNEL"
        7 -> "TOO_LARGE"
        8 -> "NO_RESPONSE"
        9 -> "DUTY_CYCLE_LIMIT"
        32 -> "BAD_REQUEST"
        33 -> "NOT_AUTHORIZED"
        34 -> "PKI_FAILED"
        35 -> "PKI_UNKNOWN_PUBKEY"
        PKI_SEND_FAIL_PUBLIC_KEY -> "PKI_SEND_FAIL_PUBLIC_KEY"
        else -> "ERROR $code"
    }

    private companion object {
        // FromRadio fields that carry config sections.
        const val FROMRADIO_CONFIG = 5
        const val FROMRADIO_MODULE_CONFIG = 9
        const val FROMRADIO_CHANNEL = 10

        const val POSITION_CONFIG = 1
        const val LORA_CONFIG = 5
        const val SECURITY_CONFIG = 7
        const val STATUS_MESSAGE_MODULE = 13

        // Our own node has no public key for the recipient of a DM.
        const val PKI_SEND_FAIL_PUBLIC_KEY = 39

        const val BOOSTED_CODING_RATE = 8
        const val NETWORK_TEST_HOP_LIMIT = 1
        const val KEEPALIVE_INTERVAL_MS = 60_000L
        const val HANDSHAKE_CHECK_MS = 1_000L
        const val HANDSHAKE_TIMEOUT_MS = 15_000L
        const val ACK_TIMEOUT_MS = 5 * 60_000L
        const val ADMIN_REPLY_TIMEOUT_MS = 8_000L
        const val SEND_SETTLE_TIMEOUT_MS = 30_000L
        const val SEND_SETTLE_POLL_MS = 250L
    }
}
