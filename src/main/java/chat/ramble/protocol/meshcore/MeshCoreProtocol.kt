/*
 * Holds the state of one MeshCore radio session. It wraps the byte transport in a framer, tracks
 * the connection handshake through its Phase stages, and keeps the local identity, channel tables
 * and many request-matching maps. Persistence comes from the injected repositories, and
 * per-contact retry and region choices come from suspend policy lambdas. Results leave through a
 * SharedFlow of protocol events and several read-only StateFlows for radio settings. The
 * collections are plain, unsynchronized maps and sets, stateMutex is the shared coroutine lock,
 * and the @Volatile fields make single reference writes visible across threads.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.HopSample
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.MeshCoreScope
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.SignalSample
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.isRetrying
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.model.samePath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.protocol.LiveChannel
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportSendException
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.protocol.meshtastic.firstRepeatAttempts
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import chat.ramble.util.takeUtf8Bytes
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json

/**
 * MeshCore protocol processor.
 * Handles the companion app protocol framing, all handshake phases, and all frame routing.
 *
 * Owns the AppStart → SetTime → LoadContacts → LoadChannels → Ready lifecycle.
 *
 * MeshCore protocol implementation: drives the handshake with a MeshCore device
 * over a [MeshCoreFramer] and emits [ProtocolEvent]s.
 *
 * nodeId, messageRepository and debugLog are internal, so other code in the module can reach them;
 * the rest stay private. isForeground is a plain function, but the three policy lambdas suspend,
 * so they can only be called from a coroutine.
 */
@Suppress("TooManyFunctions", "LargeClass", "TooGenericExceptionCaught", "CyclomaticComplexMethod")
class MeshCoreProtocol(
    internal val nodeId: String,
    private val transport: Transport,
    private val nodeRepository: NodeRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    internal val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val signalSampleRepository: SignalSampleRepository,
    private val relaySignalRepository: RelaySignalRepository,
    private val hopSampleRepository: HopSampleRepository,
    private val pathObservationRepository: PathObservationRepository,
    private val meshCoreRegionRepository: MeshCoreRegionRepository,
    internal val debugLog: DebugLogManager,
    private val isForeground: () -> Boolean,
    private val repeatWatch: MeshCoreRepeatWatch,
    private val retryBoard: DmRetryBoard,
    // DM retry policy for a contact.
    private val dmRetryPolicy: suspend (String) -> MeshCoreDmRetryPolicy,
    // Retry policy for channel messages.
    private val channelRetryPolicy: suspend () -> MeshCoreDmRetryPolicy,
    // Region to annotate a DM with for a contact; null = no annotation.
    private val dmRegion: suspend (String) -> String?,
    // Whether the live channel catalog is in use.
    private val liveChannelsEnabled: Boolean,
) {
    /**
     * Wrapping the nullable region lets lastAppliedScope separate two cases: nothing applied yet
     * (null) and a scope applied with no region (AppliedScope(null)). As a data class, two
     * instances with the same region compare equal.
     */
    private data class AppliedScope(val region: String?)
    // Connection handshake stages, in order.
    private enum class Phase {
        DEVICE_QUERY,
        APP_START,
        SET_TIME,
        LOAD_CONTACTS,
        LOAD_CHANNELS,
        READY,
    }

    private var airBaselineAtMs: Long = 0L
    private var airSecsBaseline: Long? = null
    private var batteryPollJob: Job? = null
    @Volatile
    private var cachedNetworkId: String? = null
    @Volatile
    private var cachedScopeCandidates: Pair<Pair<List<String>, String?>, List<Pair<String, ByteArray>>>? = null
    private var contactAddFailure: String? = null
    private var contactsSinceCursor: Long = 0L
    private var currentChannelFetchIndex: Int = 0
    private var pendingPathDiscovery: PendingPathDiscovery? = null
    private var protocolScope: CoroutineScope? = null
    private var radioStatsPollJob: Job? = null
    /**
     * Built once from the same transport given to the constructor, so both share one connection.
     */
    internal val framer = MeshCoreFramer(transport)
    internal val live = MeshCoreLiveChannels()
    // Packet hashes already seen on the live channels; used as an ordered set.
    private val liveSeen = LinkedHashMap<PacketHashKey, Unit>()
    /**
     * A kotlinx Mutex suspends instead of blocking and is not reentrant, so a coroutine that holds
     * it must not try to lock it again.
     */
    internal val stateMutex = Mutex()
    /**
     * There is no replay and there are 64 extra buffer slots, so a slow subscriber can fall up to
     * 64 events behind before emit suspends. Events emitted while nobody collects are not kept.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ProtocolEvent> = _events.asSharedFlow()
    /**
     * A StateFlow holds one current value and skips updates equal to it, so collectors only see
     * changes; this one starts at false.
     */
    private val _sharesPositionInAdvert = MutableStateFlow(false)
    val sharesPositionInAdvert: StateFlow<Boolean> = _sharesPositionInAdvert.asStateFlow()
    // Null until the radio reports it.
    private val _pathHashMode = MutableStateFlow<Int?>(null)
    val pathHashMode: StateFlow<Int?> = _pathHashMode.asStateFlow()
    /**
     * Null means no auto-add setting is known yet, which is distinct from every real
     * MeshCoreAutoAdd value.
     */
    private val _autoAdd = MutableStateFlow<MeshCoreAutoAdd?>(null)
    val autoAdd: StateFlow<MeshCoreAutoAdd?> = _autoAdd.asStateFlow()
    private val _contactsFull = MutableStateFlow(false)
    val contactsFull: StateFlow<Boolean> = _contactsFull.asStateFlow()
    private val _defaultScopeName = MutableStateFlow<String?>(null)
    val defaultScopeName: StateFlow<String?> = _defaultScopeName.asStateFlow()
    private val _defaultScopeKnown = MutableStateFlow(false)
    val defaultScopeKnown: StateFlow<Boolean> = _defaultScopeKnown.asStateFlow()
    /**
     * Stays 0 until a version code is stored, so an unset value compares lower than any positive
     * version code.
     */
    private val _firmwareVerCode = MutableStateFlow(0)
    val firmwareVerCode: StateFlow<Int> = _firmwareVerCode.asStateFlow()
    /**
     * Every new instance starts at the first handshake stage; READY is the last entry of Phase.
     */
    private var phase = Phase.DEVICE_QUERY
    // Local identity of the connected radio.
    private var myHexId: String = ""
    internal var myDeviceName: String = ""
    /**
     * Starts as a zero-length array. ByteArray equality is by reference, so comparing key content
     * needs contentEquals.
     */
    private var myPublicKey: ByteArray = ByteArray(0)
    // Null until it is known whether the radio supports it.
    private val _privateKeyImportSupported = MutableStateFlow<Boolean?>(null)
    val privateKeyImportSupported: StateFlow<Boolean?> = _privateKeyImportSupported.asStateFlow()
    private val _privateKeyExportSupported = MutableStateFlow<Boolean?>(null)
    val privateKeyExportSupported: StateFlow<Boolean?> = _privateKeyExportSupported.asStateFlow()
    // Scope last applied to the radio.
    private var lastAppliedScope: AppliedScope? = null
    // In-flight regions query; null = none outstanding.
    private var pendingRegionsQuery: PendingRegionsQuery? = null
    // Channel count the radio reports.
    private var maxChannels: Int = 8          // default until radio reports
    // Outbound messages waiting to be sent. FIFO.
    internal val pendingSends = ArrayDeque<PendingSend>()
    // Per-expected_ack outbound metadata.
    private val pendingDeliveries = mutableMapOf<Int, Pair<String, Long>>()  // expected_ack -> (messageId, sentAtMs)
    internal val dmRetries = mutableMapOf<String, DmRetry>()
    private val pendingDirectRoutes = mutableMapOf<Int, Pair<String, List<String>>>()
    internal val channelIndexToId = mutableMapOf<Int, String>()
    private val knownConversationKeys = mutableSetOf<String>()
    @Volatile
    internal var knownRegionNames: List<String> = emptyList()
    internal val channelSecretsByIndex = mutableMapOf<Int, ByteArray>()
    // Repeat-watch state is owned by MeshCoreRepeatWatch; these are its collections.
    private val pendingChannelRepeats = repeatWatch.channelRepeats
    private val pendingDmRepeats = repeatWatch.dmRepeats
    /**
     * ByteArray equality is by reference, so this key overrides equals and hashCode to compare the
     * discriminator bytes. Two keys with payloadType 2 and separate arrays holding the same bytes
     * are equal and hash alike: 31 * 2 plus the same contentHashCode. The array must not be
     * changed after the key goes into a map, or its hash no longer matches its bucket.
     */
    private class IncomingPathKey(val payloadType: Int, val discriminator: ByteArray) {
        override fun equals(other: Any?): Boolean = this === other || (other is IncomingPathKey &&
            payloadType == other.payloadType && discriminator.contentEquals(other.discriminator))
        override fun hashCode(): Int = 31 * payloadType + discriminator.contentHashCode()
    }

    /**
     * Insertion-ordered, so iteration starts at the oldest heard-path entry.
     */
    private val incomingHeardPathIndex = LinkedHashMap<IncomingPathKey, IncomingPathEntry>()
    // Receptions heard per packet.
    private val heardReceptions = LinkedHashMap<PacketHashKey, MutableList<PathReception>>()
    // Stored message id per received packet.
    private val receivedMessageByKey = LinkedHashMap<PacketHashKey, String>()
    // A stored inbound message: its own_path plus the receptions known for it.
    // `flush` is the pending flush job, if any.
    private class StoredReceptions(val ownPath: List<String>, val known: MutableList<PathReception>) {
        var flush: Job? = null
    }

    /**
     * Keyed by stored message id. Because flush is a var on each entry, one message's pending
     * flush job can be replaced or cancelled without touching the others.
     */
    private val storedReceptionsByMessage = LinkedHashMap<String, StoredReceptions>()
    private val pendingTraces = mutableMapOf<Int, PendingTrace>()  // trace_tag -> PendingTrace
    private val pendingDiscoveries = mutableMapOf<String, PendingDiscovery>()  // contactId -> PendingDiscovery
    private val pendingPathUpdates = LinkedHashMap<String, Long>()  // contactId -> deadlineMs
    // --- Contact lookup tables --------------------------------------
    private val contactNameToId = LinkedHashMap<String, String>()  // lowercase -> contact_id
    private val hexToContactId = mutableMapOf<String, String>()  // key[0] -> raw-hex contact id
    private val pendingPresenceBackfill = mutableMapOf<String, PendingPresence>()
    // Recently-stored channel + DM messages.
    private val recentChannelMessages = LinkedHashMap<ChannelMessageKey, String>()
    private val recentDmMessages = LinkedHashMap<DmMessageKey, String>()
    // Reactions parked until their target arrives, and reactions we sent.
    // Insertion-ordered.
    private val pendingChannelReactions = LinkedHashMap<ChannelMessageKey, MutableList<PendingChannelReaction>>()
    private val pendingDmReactions = LinkedHashMap<DmMessageKey, MutableList<PendingDmReaction>>()
    private val sentChannelReactions = LinkedHashMap<ChannelMessageKey, SentReaction>()
    private val sentDmReactions = LinkedHashMap<DmMessageKey, SentReaction>()

    /*
     * Tracks what a MeshCore radio reports about itself and keeps the stored send state of outgoing
     * messages in step with the link. Every frame goes out through the framer. Control frames queue a
     * PendingSend before they are sent, so replies can be matched in send order. When a message frame
     * cannot be handed over, or the link drops, the stored message leaves SENDING for FAILED or
     * UNCONFIRMED. pendingSends is shared by these paths, and settleInFlightSends changes it under
     * stateMutex.
     */
    // Null while the radio has not reported a public key.
    fun selfPublicKey(): ByteArray? {
        // Read once into a local, so the check and the return see the same array even if the field
        // is reassigned.
        val key = myPublicKey
        return if (key.isNotEmpty()) key else null
    }

    fun selfDeviceName(): String = myDeviceName
    fun selfHexId(): String = myHexId
    val maxGroupChannels: Int get() = maxChannels
    private suspend fun sendControlFrame(bytes: ByteArray, kind: PendingSend.Kind) {
        // Queued before sending, so a reply that arrives at once already finds its entry. A null
        // messageId marks it as control, and settleInFlightSends leaves such entries queued.
        pendingSends.addLast(PendingSend(null, kind))
        framer.send(bytes)
    }

    // Returns false when the frame could not be handed to the transport; the message is then marked.
    private suspend fun sendMessageFrame(bytes: ByteArray, messageId: String): Boolean {
        return try {
            framer.send(bytes)
            true
        } catch (e: CancellationException) {
            markSendFailed(messageId, "send interrupted")
            throw e
        } catch (e: Exception) {
            // A transport that says the bytes may have reached the radio gets UNCONFIRMED rather
            // than FAILED, since the message may still have gone out.
            if (e is TransportSendException && e.mayHaveArrived) {
                markSendFailed(messageId, "the link to the radio dropped while sending", SendState.UNCONFIRMED)
            } else {
                markSendFailed(messageId, e.message ?: "transport error")
            }
            false
        }
    }

    // Runs even when the caller is cancelled, so the stored state never stays SENDING.
    private suspend fun markSendFailed(messageId: String, reason: String, state: SendState = SendState.FAILED) {
        withContext(NonCancellable) {
            // Drops this message's queued entry, so a later reply is not matched to a send that
            // has already been settled.
            pendingSends.removeAll { it.messageId == messageId }
            val message = messageRepository.getById(messageId) ?: return@withContext
            // Only SENDING is overwritten, so a message that was already confirmed or failed keeps
            // its state; a missing message is skipped.
            if (message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(messageId, state, message.relays, null, null, reason)
            }
        }
    }

    // Drops every pending message send and marks those still SENDING as unconfirmed.
    internal suspend fun settleInFlightSends() {
        // The IDs are collected and removed under the lock, and the slower repository writes
        // happen after it is released. For example, a queue of [control, A, B] yields [A, B] and
        // leaves [control].
        val inFlight = stateMutex.withLock {
            val ids = pendingSends.mapNotNull { it.messageId }
            pendingSends.removeAll { it.messageId != null }
            ids
        }
        for (messageId in inFlight) {
            val message = messageRepository.getById(messageId)
            // Messages deleted meanwhile or already settled are left as they are.
            if (message != null && message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(
                    messageId,
                    SendState.UNCONFIRMED,
                    message.relays,
                    null,
                    null,
                    "the link to the radio dropped while sending",
                )
            }
        }
    }

    /*
     * Tracks MeshCore connection state and decides which flood scope (region) outgoing traffic uses.
     * Channel slot indexes map to channel secrets, which become conversation keys through the channel
     * repository. Flood and direct sends pick a region and set it on the node with control frames,
     * skipping the frame when the requested region has not changed. Heard packets are matched to a
     * region name by their transport code. Firmware version gates the scope and path-hash features.
     */
    private suspend fun conversationKeyForSlot(slotIndex: Int): String? {
        val secretHex = channelIndexToId[slotIndex] ?: return null
        val networkId = cachedNetworkId ?: return null
        val conversationKey = NetworkChannel.idFor(networkId, secretHex)
        if (conversationKey !in knownConversationKeys) {
            networkChannelRepository.findOrCreate(networkId, secretHex)
            knownConversationKeys.add(conversationKey)
        }
        return conversationKey
    }

    private suspend fun applyFloodScope(conversationKey: String?): String? {
        // Below v8 no scope applies, so the repository is not read either.
        if (_firmwareVerCode.value < 8) return null
        val region = conversationKey?.let { networkChannelRepository.getById(it)?.meshcoreRegion }
        return applyRegionScope(region)
    }

    private suspend fun applyDmScope(contactId: String): String? =
        applyRegionScope(dmRegionFor(contactId))
    private suspend fun dmRegionFor(contactId: String): String? =
        try {
            dmRegion(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    private fun effectiveScope(region: String?): String? {
        if (_firmwareVerCode.value < 8) return null
        // A null region falls back to the node default. An empty region means unscoped, which only
        // v12+ supports. For example, "" returns "" on v12 but the node default (such as "eu") on
        // v11.
        val resolved = if (region == null) nodeDefaultScope() else region
        return if (resolved == "") {
            if (_firmwareVerCode.value < 12) nodeDefaultScope() else ""
        } else {
            resolved
        }
    }

    /**
     * Latches the outbound flood scope on the node and returns the scope in effect.
     * Skipped below firmware v8, and no frame is sent when the region is unchanged.
     */
    private suspend fun applyRegionScope(region: String?): String? {
        if (_firmwareVerCode.value < 8) return null
        val applied = AppliedScope(region)
        val effective = effectiveScope(region)
        // The cache compares only the requested region, so asking for null and then "" still sends
        // a frame even when both resolve to the same effective scope.
        if (lastAppliedScope == applied) return effective

        when {
            region == null -> sendControlFrame(framer.buildSetFloodScopeKey(null), PendingSend.Kind.CONTROL)
            region == "" ->
                if (_firmwareVerCode.value < 12) {
                    sendControlFrame(framer.buildSetFloodScopeKey(null), PendingSend.Kind.CONTROL)
                } else {
                    sendControlFrame(framer.buildSetFloodScopeUnscoped(), PendingSend.Kind.CONTROL)
                }
            else ->
                sendControlFrame(framer.buildSetFloodScopeKey(MeshCoreRegionKey.keyFor(region)), PendingSend.Kind.CONTROL)
        }
        // This is recorded only after the send returns, so a send that throws leaves the old value
        // and the next call retries.
        lastAppliedScope = applied
        return effective
    }

    /**
     * Returns null while the default is unknown. A known default with no name gives "", meaning
     * unscoped.
     */
    private fun nodeDefaultScope(): String? =
        if (!_defaultScopeKnown.value) null else _defaultScopeName.value ?: ""
    private fun scopeCandidates(): List<Pair<String, ByteArray>> {
        // The cache key is both inputs together, so a change to either one rebuilds the
        // candidates.
        val sources = knownRegionNames to _defaultScopeName.value
        cachedScopeCandidates?.let { (cachedSources, candidates) ->
            if (cachedSources == sources) return candidates
        }
        // The default name is appended after the known names. distinct drops it if it is already
        // listed, and match order follows this list.
        val candidates =
            (sources.first + listOfNotNull(sources.second))
                .distinct()
                .map { name -> name to MeshCoreRegionKey.keyFor(name) }
        cachedScopeCandidates = sources to candidates
        return candidates
    }

    private fun resolveHeardScope(event: MeshCorePacketParser.Event.HeardPacket): String {
        // A packet with no transport code is unscoped. A code that no candidate key reproduces
        // becomes MeshCoreScope.unidentified.
        val code = event.transportCode ?: return ""
        for ((name, key) in scopeCandidates()) {
            if (MeshCoreRegionKey.transportCode(key, event.payloadType, event.payload) == code) return name
        }
        return MeshCoreScope.unidentified(code)
    }

    /**
     * Sets the flood path-hash mode (clamped to 0..2) on firmware v10+ and publishes the applied mode.
     */
    suspend fun setPathHashMode(mode: Int) {
        stateMutex.withLock {
            if (_firmwareVerCode.value < 10) return@withLock
            // For example, 5 becomes 2 and -1 becomes 0.
            val clamped = mode.coerceIn(0, 2)
            sendControlFrame(framer.buildSetPathHashMode(clamped), PendingSend.Kind.CONTROL)
            _pathHashMode.value = clamped
        }
    }

    /**
     * The leading payload-type byte keeps keys of different types apart. Type 0x02 is keyed by
     * packet hash. Type 0x05 is keyed by the group cipher's payload key, or null when none is
     * derived. Other types are not keyed.
     */
    private fun receptionKey(event: MeshCorePacketParser.Event.HeardPacket): PacketHashKey? =
        when (event.payloadType) {
            0x02 -> PacketHashKey(byteArrayOf(event.payloadType.toByte()) + event.packetHash)

            0x05 ->
                MeshCoreGroupCipher.payloadKey(event.payload)?.let { payloadKey ->
                    PacketHashKey(byteArrayOf(event.payloadType.toByte()) + payloadKey)
                }

            else -> null
        }

    /*
     * Tracks extra copies of received MeshCore packets that were heard over different relay paths, and
     * attaches them to the stored message as path receptions. Each heard copy is keyed by its packet
     * hash. If a message is already bound to that key, the copy goes straight to the repository or
     * into a per-message list that is written after a delay. Otherwise it waits in a buffer until
     * collectReceptions or heardBeforeDecode claims it. All three maps keep insertion order and are
     * capped at 200 entries, dropping the oldest first. The delayed flush coroutine reads the shared
     * list under stateMutex.
     */
    private suspend fun noteHeardReception(event: MeshCorePacketParser.Event.HeardPacket) {
        // Packets that yield no reception key are ignored entirely.
        val key = receptionKey(event) ?: return
        val reception = PathReception(
            pathNodeIds = event.path.toPathHopHexes(event.hashSize),
            rssi = event.rssi,
            snr = event.snr,
            timestampMs = currentTimeMs(),
        )
        val messageId = receivedMessageByKey[key]
        if (messageId != null) {
            val stored = storedReceptionsByMessage[messageId]
            if (stored == null) {
                // Bound message without stored state: the copy is appended as is, with no path
                // deduplication.
                messageRepository.addPathReception(messageId, reception)
            } else if (reception.pathNodeIds.isNotEmpty() &&
                !samePath(stored.ownPath, reception.pathNodeIds) &&
                stored.known.none { samePath(it.pathNodeIds, reception.pathNodeIds) }
            ) {
                // Only non-empty paths differing from the own path and every known path get here;
                // with own [a1,b2] and known [c3], a copy on [c3] or [] is dropped and one on [d4]
                // is added.
                stored.known.add(reception)
                scheduleReceptionFlush(messageId, stored)
            }
        } else {
            heardReceptions.getOrPut(key) { mutableListOf() }.add(reception)
            // LinkedHashMap iterates in insertion order, so removing the iterator's first entry
            // evicts the oldest key.
            while (heardReceptions.size > 200) heardReceptions.entries.iterator()
                .also { it.next(); it.remove() }
        }
    }

    private suspend fun collectReceptions(
        messageId: String,
        consumed: ConsumedIncomingPath?,
        includeOwn: Boolean = false,
    ) {
        val key = consumed?.receptionKey ?: return
        // Removing before putting moves the key to the newest position; a plain put on an existing
        // key would keep its old slot and leave it first in line for eviction.
        receivedMessageByKey.remove(key)
        receivedMessageByKey[key] = messageId
        while (receivedMessageByKey.size > 200) receivedMessageByKey.entries.iterator()
            .also { it.next(); it.remove() }
        if (includeOwn) {
            messageRepository.addPathReception(
                messageId,
                PathReception(
                    pathNodeIds = consumed.pathNodeIds,
                    rssi = consumed.rssi,
                    snr = consumed.snr,
                    timestampMs = currentTimeMs(),
                ),
            )
        }
        // Copies that arrived before the message was bound are written now and dropped from the
        // buffer.
        val early = heardReceptions.remove(key) ?: return
        for (reception in early) messageRepository.addPathReception(messageId, reception)
    }

    // Keeps only copies heard on a path other than our own, one per distinct path
    private fun heardBeforeDecode(
        consumed: ConsumedIncomingPath?,
        ownPath: List<String>,
    ): List<PathReception> {
        val key = consumed?.receptionKey ?: return emptyList()
        // The buffered copies are removed even if the filter below rejects all of them.
        val heard = heardReceptions.remove(key) ?: return emptyList()
        val result = mutableListOf<PathReception>()
        for (reception in heard) {
            if (reception.pathNodeIds.isNotEmpty() &&
                !samePath(ownPath, reception.pathNodeIds) &&
                result.none { known -> samePath(known.pathNodeIds, reception.pathNodeIds) }
            ) {
                result.add(reception)
            }
        }
        return result
    }

    private fun registerStoredReceptions(
        messageId: String,
        consumed: ConsumedIncomingPath?,
        ownPath: List<String>,
        heard: List<PathReception>,
    ) {
        val key = consumed?.receptionKey ?: return
        receivedMessageByKey.remove(key)
        receivedMessageByKey[key] = messageId
        while (receivedMessageByKey.size > 200) receivedMessageByKey.entries.iterator()
            .also { it.next(); it.remove() }
        // The heard list is copied, so later additions do not touch the caller's list.
        storedReceptionsByMessage[messageId] =
            StoredReceptions(ownPath, heard.toMutableList())
        while (storedReceptionsByMessage.size > 200) storedReceptionsByMessage.entries.iterator()
            .also { it.next(); it.remove() }
    }

    private suspend fun scheduleReceptionFlush(messageId: String, stored: StoredReceptions) {
        // A pending flush snapshots known when it fires, so it already covers this reception; a
        // burst of copies becomes one write.
        if (stored.flush != null) return
        // Without a scope the full list is written immediately instead.
        val scope = protocolScope ?: run {
            messageRepository.replacePathReceptions(messageId, stored.known.toList())
            return
        }
        stored.flush = scope.launch {
            delay(1500)
            val known = stateMutex.withLock {
                // Clearing flush inside the lock lets a copy that arrives after this snapshot
                // schedule a fresh flush.
                stored.flush = null
                stored.known.toList()
            }
            try {
                messageRepository.replacePathReceptions(messageId, known)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    nodeId,
                    myDeviceName,
                    DebugLogEntry.Direction.EVENT,
                    "Heard copies not written for $messageId: ${e.message}",
                )
            }
        }
    }

    /**
     * Splits path bytes into hops of hashSize bytes, each as lowercase hex, and drops a trailing
     * partial hop; hashSize below 1 counts as 1, so [0x0A,0xFF,0x12] with size 2 gives ["0aff"].
     */
    private fun ByteArray.toPathHopHexes(hashSize: Int): List<String> {
        val size = hashSize.coerceAtLeast(1)
        return (0 until this.size / size).map { hop ->
            (hop * size until hop * size + size).joinToString(separator = "") {
                (this[it].toInt() and 0xFF).toString(16).padStart(2, '0')
            }
        }
    }

    /*
     * Runs one MeshCore connection session. `start` resets the per-session state, loads the region
     * names, contact lookups and contact cursor, and keeps region names and channel assignments in
     * sync through flows launched in the caller's scope. It then sends a device query and handles
     * every incoming packet until the link fails or the scope is cancelled. Failures other than
     * cancellation become a fatal `ProtocolEvent.Error`, and cleanup always runs afterwards.
     */
    suspend fun start(
        scope: CoroutineScope,
        sinceTimestampMs: Long
    ) {
        protocolScope = scope
        phase = Phase.DEVICE_QUERY
        lastAppliedScope = null
        _defaultScopeKnown.value = false

        // Load the shared region dictionary and keep it current.
        knownRegionNames = meshCoreRegionRepository.getAll()
        // Launched in the connection scope, so it stops when that scope is cancelled.
        meshCoreRegionRepository.observeAll()
            .onEach { setKnownRegionNames(it) }
            .launchIn(scope)

        // Reconcile the channel list as the assignments change (live-channels
        // mode only).
        if (liveChannelsEnabled) {
            // Mapping to a `List` gives `distinctUntilChanged` a content comparison, so
            // `handleChannelChanges` runs only when the assignments really change.
            LiveAssignmentsFlow(channelAssignmentRepository.observeForNode(nodeId))
                .map { it.toList() }
                .distinctUntilChanged()
                .onEach { loadChannelAssignments(it) }
                .launchIn(scope)
        }

        // Fail any queued-but-unsent sends — they can't run on a fresh session.
        pendingSends.forEach { if (it.messageId == null) it.completion?.complete(false) }
        // The waiters are completed with false before removal, so none of them is left hanging.
        pendingSends.removeAll { it.messageId == null }

        // Build a name→id map from known MeshCore contacts for display name resolution
        val knownContacts = contactRepository.getAll()
        knownContacts.forEach { contact ->
            hexToContactId[contact.hexUserId.lowercase()] = contact.id
            if (contact.protocol == NodeProtocol.MESHCORE) {
                contact.longName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                    contactNameToId[name.lowercase()] = contact.id
                }
            }
        }
        evictIfNeeded(contactNameToId, 500)

        // Resume an incremental contact walk from the cursor the previous
        // connection persisted.
        val node = nodeRepository.getById(nodeId)
        cachedNetworkId = node?.networkId
        contactsSinceCursor = node?.meshcoreContactsSince ?: 0L

        val deviceQuery = framer.buildDeviceQuery()
        // The query is sent before collection starts, and its reply is handled by `handlePacket`
        // in the loop below.
        framer.send(deviceQuery)

        try {
            // Receive loop: runs until the link fails or the scope is cancelled.
            framer.incomingPackets.collect { packet -> handlePacket(packet, sinceTimestampMs) }
        } catch (e: Exception) {
            // Cancellation is rethrown without an Error event, because a normal shutdown isn't a
            // failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            _events.emit(
                ProtocolEvent.Error(
                    e.message ?: "Disconnected",
                    true
                )
            )
            // Rethrown after the event so the caller still sees the failure.
            throw e
        } finally {
            // `NonCancellable` lets the cleanup's suspending calls finish even when the scope has
            // been cancelled.
            withContext(NonCancellable) { cleanupAfterFailure() }
        }
    }

    // Stops the session's polling and settles sends the radio never answered.
    private suspend fun cleanupAfterFailure() {
        batteryPollJob?.cancel()
        radioStatsPollJob?.cancel()
        withContext(NonCancellable, SettleInFlightSendsTask(this))
        protocolScope = null
    }

    // Parses one raw frame and handles its event under stateMutex.
    private suspend fun handlePacket(packet: ByteArray, sinceTimestampMs: Long) =
        SinceTimestampCollector(this, sinceTimestampMs).emit(packet)

    /** A short description of a feed event; channel info and binary responses show only their type. */
    internal fun feedSummary(event: MeshCorePacketParser.Event): String = when (event) {
        is MeshCorePacketParser.Event.ChannelInfo,
        is MeshCorePacketParser.Event.BinaryResponse -> event::class.simpleName ?: "Event"
        else -> event.toString().take(300)
    }

    /*
     * Runs the app side of a MeshCore device session. Parsed device events enter through handleEvent:
     * some kinds are handled the same at every stage, and all others go to a handler for the current
     * setup phase. Setup begins at DEVICE_QUERY. A DeviceInfo event stores the device limits and path
     * hash mode, moves the phase to APP_START and sends an app-start frame through the shared framer.
     * Sent messages are tracked by their expected ack code in pendingDeliveries and
     * pendingDirectRoutes, so a later SendConfirmed can mark the message delivered, stop its retries
     * and record the outbound route.
     */
    internal suspend fun handleEvent(
        event: MeshCorePacketParser.Event,
        sinceTimestampMs: Long,
    ) {
        // The named event kinds are handled in any phase; only unmatched events reach the phase
        // dispatch below.
        when (event) {
            is MeshCorePacketParser.Event.MsgWaiting -> {
                // Pull the next queued message from the device.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.SendConfirmed -> {
                // Unknown acks return early, and because the entry is removed, a repeated
                // confirmation for the same ack also does nothing.
                val (messageId, _) = pendingDeliveries.remove(event.expectedAck) ?: return
                val existing = messageRepository.getById(messageId) ?: return
                val now = currentTimeMs()
                messageRepository.updateSendState(
                    messageId,
                    SendState.DELIVERED,
                    existing.relays,
                    null,
                    now,
                )
                // Cancelling the retry job stops any further resend of a message that is already
                // delivered.
                dmRetries.remove(messageId)?.job?.cancel()
                retryBoard.clear(messageId)
                // A path is recorded only for sends that used a direct route, stamped with the
                // same time as the delivery update.
                val networkId = cachedNetworkId
                pendingDirectRoutes.remove(event.expectedAck)?.let { (contactId, hops) ->
                    if (networkId != null) pathObservationRepository.record(
                        contactId = contactId,
                        direction = PathDirection.OUTBOUND,
                        path = TimestampedPath(hops, now),
                        networkId = networkId,
                    )
                }
            }
            is MeshCorePacketParser.Event.NewAdvert -> {
                upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)
                emitAdvertActivity(
                    contactId = event.contact.id,
                    longName = event.contact.longName,
                    role = event.contact.role.name,
                    timestampMs = currentTimeMs(),
                    position = event.contact.position,
                )
            }
            is MeshCorePacketParser.Event.ContactAdvert -> {
                // An advert whose hex id cannot be resolved to a contact is dropped.
                val contactId = resolveSenderId(event.hexId) ?: return
                val now = currentTimeMs()
                // Without a network id, presence is stashed with empty signal fields and lastSeen
                // waits for the backfill.
                if (cachedNetworkId == null) {
                    stashPending(
                        PendingPresence(
                            contactId = contactId,
                            contact = null,
                            hops = null,
                            snr = null,
                            lastSeenMs = now,
                        )
                    )
                }
                cachedNetworkId?.let { networkId ->
                    contactRepository.updateLastSeen(
                        contactId = contactId,
                        networkId = networkId,
                        nodeId = nodeId,
                        lastSeenMs = now,
                        hops = null,
                    )
                }
                // Use the stored contact's name and position for the activity.
                val existing = contactRepository.getById(contactId)
                // Role is passed as null because this event carries no role.
                emitAdvertActivity(
                    contactId = contactId,
                    longName = existing?.longName,
                    role = null,
                    timestampMs = now,
                    position = existing?.position,
                )
            }
            is MeshCorePacketParser.Event.PathUpdated -> handlePathUpdated(event)
            is MeshCorePacketParser.Event.ContactDeleted -> {
                // A contact was deleted on the device; reset the contact cursor.
                resetContactsCursor("contact ${event.hexId} deleted on device")
            }
            is MeshCorePacketParser.Event.ContactsFull -> {
                // The device contact store is full; flag it and reset the contact cursor.
                _contactsFull.value = true
                resetContactsCursor("device contact store full")
            }
            is MeshCorePacketParser.Event.HeardPacket -> handleHeardPacket(event)
            is MeshCorePacketParser.Event.TraceData -> handleTraceData(event)
            is MeshCorePacketParser.Event.PathDiscoveryResponse -> handlePathDiscoveryResponse(event)
            is MeshCorePacketParser.Event.DiscoverResponse -> handleDiscoverResponse(event)
            is MeshCorePacketParser.Event.BattAndStorage -> handleBattAndStorage(event)
            is MeshCorePacketParser.Event.CurrentTime -> {
                // The device clock as unsigned 32-bit unix seconds, converted to ms.
                val nodeUnixMs = event.unixSeconds.toUInt().toLong() * 1000L
                // A raw value of -1 becomes 4294967295 seconds, so 4294967295000 ms; the local
                // time of receipt is sent with it.
                _events.emit(ProtocolEvent.NodeClockReceived(nodeUnixMs, currentTimeMs()))
            }
            is MeshCorePacketParser.Event.RadioStats -> handleRadioStats(event)
            else -> when (phase) {
                // Each phase handler ignores any event it does not expect.
                Phase.DEVICE_QUERY -> handleDeviceQueryPhase(event)
                Phase.APP_START -> handleAppStartPhase(event)
                Phase.SET_TIME -> handleSetTimePhase(event)
                Phase.LOAD_CONTACTS -> handleLoadContactsPhase(event)
                Phase.LOAD_CHANNELS -> handleLoadChannelsPhase(event)
                Phase.READY -> handleReadyPhase(event)
            }
        }
    }

    private suspend fun handleDeviceQueryPhase(event: MeshCorePacketParser.Event) {
        if (event is MeshCorePacketParser.Event.DeviceInfo) {
            // A reported count of 0 or less becomes 1.
            maxChannels = event.maxChannels.coerceAtLeast(1)
            _firmwareVerCode.value = event.firmwareVerCode
            _pathHashMode.value = event.pathHashMode
            // The phase changes before the app-start frame is sent, so the reply is routed to
            // handleAppStartPhase.
            phase = Phase.APP_START
            framer.send(framer.buildAppStart(appName = "Ramble"))
        }
    }

    /*
     * Drives the MeshCore companion handshake as a state machine: each parsed frame is handled
     * according to the current phase, and most handlers move to the next phase and send the next
     * request through the framer. Results go out as ProtocolEvent values on the shared events flow.
     * The advert position flag is written to its own state flow. Identity, the channel slot-to-id map
     * and the contacts delta cursor are kept on the instance across phases. The cursor is also saved
     * per node through NodeRepository.
     */
    // ── APP_START phase ────────────────────────────────────────────────────────

    private suspend fun applySelfInfo(event: MeshCorePacketParser.Event.SelfInfo): Boolean {
        // Identity is stored before the role check, so a rejected node still leaves its id, name
        // and key set.
        myHexId = event.hexId
        myDeviceName = event.deviceName
        myPublicKey = event.publicKey
        // Any non-zero advert location policy shares position in adverts
        _sharesPositionInAdvert.value = event.advertLocPolicy != 0

        // Map MeshCore advType to display role name.
        val role = meshCoreRoleName(event.advType)

        // Gate on the node identifying as a supported companion role.
        val validation = MeshCoreNodeValidator.validate(role)
        // On an unsupported role, an Error event is emitted and false is returned, so the caller
        // stops: the phase stays APP_START and no SetTime frame is sent.
        if (validation is MeshCoreValidationResult.InvalidRole) {
            _events.emit(ProtocolEvent.Error(
                "Node role '${validation.role}' is not supported. " +
                "Connect to a MeshCore companion node."
            ))
            return false
        }

        // isUnmessageable is always false on this path.
        _events.emit(
            ProtocolEvent.MyInfoReceived(
                hexId = event.hexId,
                shortName = meshCoreShortName(event.deviceName) ?: "",
                longName = event.deviceName,
                role = role,
                isUnmessageable = false,
            )
        )
        return true
    }

    private suspend fun handleAppStartPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.SelfInfo -> {
                if (!applySelfInfo(event)) return
                // Emit radio config
                if (event.frequencyKhz > 0 && event.spreadFactor > 0) {
                    _events.emit(
                        ProtocolEvent.RadioConfigReceived(
                            false,
                            0,
                            true,
                            event.bandwidthHz / 1000,
                            event.spreadFactor,
                            event.codingRate,
                            0,
                            event.frequencyKhz / 1000f,
                            null,
                            0,
                            event.txPowerDbm,
                            event.frequencyKhz * 1000L,
                            event.bandwidthHz,
                        )
                    )
                }
                // Proceed to set device time
                phase = Phase.SET_TIME
                // Epoch milliseconds are converted to whole seconds, then narrowed to Int for the
                // SetDeviceTime frame.
                val nowSec = (currentTimeMs() / 1000L).toInt()
                framer.send(framer.buildSetDeviceTime(nowSec))
            }
            else -> { /* ignore unexpected events during APP_START */ }
        }
    }

    /**
     * Both Ok and Err advance the phase, so a device that rejects the time update does not stall
     * the handshake.
     */
    private suspend fun handleSetTimePhase(event: MeshCorePacketParser.Event) {
        // Ok or Err — either way proceed
        when (event) {
            is MeshCorePacketParser.Event.Ok,
            is MeshCorePacketParser.Event.Err -> {
                phase = Phase.LOAD_CONTACTS
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
                    "GetContacts since=$contactsSinceCursor" +
                        if (contactsSinceCursor == 0L) " (full sync)" else " (delta)")
                // The cursor holds an unsigned 32-bit value in a Long, and toInt passes its low 32
                // bits. A value of 0 requests every contact.
                framer.send(framer.buildGetContacts(contactsSinceCursor.toInt()))
            }
            else -> {}
        }
    }

    /**
     * EndOfContacts saves the cursor before channel loading starts. Err skips the save, so the
     * next connect asks for contacts from the same cursor again.
     */
    private suspend fun handleLoadContactsPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.ContactsStart -> { /* ignore */ }
            is MeshCorePacketParser.Event.ContactEntry -> upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)
            is MeshCorePacketParser.Event.EndOfContacts -> { persistContactsCursor(event.mostRecentLastmod); advanceToChannelLoading() }
            is MeshCorePacketParser.Event.Err -> advanceToChannelLoading()
            else -> {}
        }
    }

    /**
     * Advances the persisted delta-sync cursor to [mostRecentLastmod] (only if it
     * moved forward).
     */
    private suspend fun persistContactsCursor(mostRecentLastmod: Int) {
        // Masking reads the signed Int as unsigned. Example: -1 becomes 4294967295, so it compares
        // above any earlier cursor.
        val newest = mostRecentLastmod.toLong() and 0xFFFFFFFFL  // u32 as non-negative Long
        // Equal or older timestamps cause no repository write, so the cursor only moves forward.
        if (newest <= contactsSinceCursor) return
        contactsSinceCursor = newest
        nodeRepository.setMeshcoreContactsSince(nodeId, newest)
    }

    /**
     * Resets the delta-sync cursor to 0 so the NEXT connect does a full contacts sync.
     */
    private suspend fun resetContactsCursor(reason: String) {
        // When the cursor is already 0, there is nothing to persist or log.
        if (contactsSinceCursor == 0L) return
        contactsSinceCursor = 0L
        nodeRepository.setMeshcoreContactsSince(nodeId, 0L)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Contacts cursor reset ($reason) — next connect does a full sync")
    }

    /**
     * Channel loading always starts again from slot 0, even after a delta contacts sync.
     */
    private suspend fun advanceToChannelLoading() {
        phase = Phase.LOAD_CHANNELS
        currentChannelFetchIndex = 0

        // Drop cached index mappings for slots that are not live.
        channelIndexToId.keys.removeAll { !LiveChannels.isLive(it) }

        // Only slot 0 is requested here; later slots are requested one at a time as each reply
        // arrives.
        val getChannelFrame = framer.buildGetChannel(currentChannelFetchIndex)
        framer.send(getChannelFrame)
    }

    private suspend fun handleLoadChannelsPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.ChannelInfo -> {
                // Slots without a PSK are not stored, but the loader still advances, so an empty
                // slot does not halt the scan.
                if (event.psk != null) {
                    upsertChannelAndEmit(event.slotIndex, event.name, event.psk)
                }
                advanceChannelLoader()
            }
            is MeshCorePacketParser.Event.Err -> advanceChannelLoader()
            else -> {}
        }
    }

    /*
     * Runs a device handshake through ordered phases and then keeps a message queue draining. Channel
     * slots are requested one at a time until maxChannels is reached. Stored slot assignments are then
     * reconciled against the loaded slot map, HandshakeComplete is emitted, polling and control
     * fetches start, and the message drain begins. The drain then advances one message per request
     * until NoMoreMessages arrives.
     */
    private suspend fun advanceChannelLoader() {
        // The index grows before the bound check, so this method never requests slot 0; with
        // maxChannels 3, calls request slots 1 and 2 and the third call finishes loading.
        currentChannelFetchIndex += 1
        if (currentChannelFetchIndex < maxChannels) {
            framer.send(framer.buildGetChannel(currentChannelFetchIndex))
            return
        }
        // All channel slots requested. Clean up channels that no longer exist
        // on the device, then transition to READY.
        val existingAssignments = channelAssignmentRepository.getForNode(nodeId)
        for (assignment in existingAssignments) {
            // An assignment whose slot is absent from the map compares null against its id, so it
            // is deleted unless its slot is live.
            if (!LiveChannels.isLive(assignment.slotIndex) &&
                channelIndexToId[assignment.slotIndex] != assignment.channelId
            ) {
                channelAssignmentRepository.delete(assignment.id)
            }
        }
        // Runs after the assignment deletions, so it sees the reconciled assignments.
        channelRepository.deleteOrphans()
        phase = Phase.READY
        _events.emit(ProtocolEvent.HandshakeComplete)

        startBatteryPolling()

        // Radio stats polling requires firmware version 8 or newer.
        if (_firmwareVerCode.value >= 8) {
            startRadioStatsPolling()
        }

        // Fetch the default flood scope (FW v8+) before the message drain starts.
        if (_firmwareVerCode.value >= 8) {
            val frame = framer.buildGetDefaultFloodScope()
            sendControlFrame(frame, PendingSend.Kind.CONTROL_DEFAULT_SCOPE)
        }

        // Fetch the auto-add configuration.
        val autoAddFrame = framer.buildGetAutoAddConfig()
        sendControlFrame(autoAddFrame, PendingSend.Kind.CONTROL_AUTO_ADD)

        // Kick off the message drain.
        framer.send(framer.buildSyncNextMessage())
    }

    private suspend fun handleDrainedMessage(parsed: MeshCorePacketParser.Event) {
        when (parsed) {
            is MeshCorePacketParser.Event.ContactMessage -> {
                handleIncomingContactMessage(parsed)
                // Each handled message requests exactly one more; the drain ends on
                // NoMoreMessages, and any other event leaves it waiting without a new request.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.ChannelMessage -> {
                handleIncomingChannelMessage(parsed)
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.ChannelDataIgnored -> {
                // Skip past ignored channel data and continue the drain.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.NoMoreMessages -> {
                // Drain complete.
            }
            else -> Unit
        }
    }

    /*
     * Matches a MeshCore node's replies to the commands written to it and turns them into message send
     * states, delivery tracking and published node settings. Each written command is queued as a
     * pending send, and most replies (Sent, Ok, Err, private key, disabled, self info) consume the
     * oldest entry, so commands must be queued in exactly the order they are written. A Sent for a
     * direct message records its expected ack so a later delivery can be tied back to the message, its
     * outbound path and its retry. Node settings such as auto-add, the default flood scope, a full
     * contact table and key import or export support are exposed as state flows. Failures that affect
     * a message are also emitted as non-fatal protocol events.
     */
    /**
     * Not thread-confined by itself: the queue and maps are plain collections, so events for one
     * instance should be handled one at a time.
     */
    /** Handles one event from the node once the handshake is done: drained
     *  messages, contact entries, send acknowledgements, errors and replies to
     *  control and identity commands. */
    private suspend fun handleReadyPhase(event: MeshCorePacketParser.Event) {
        // Sent, Ok and Err always pop the queue head, while default scope, auto-add, private key,
        // disabled and self info replies pop it only when the head has the matching kind.
        when (event) {
            is MeshCorePacketParser.Event.ContactMessage,
            is MeshCorePacketParser.Event.ChannelMessage,
            is MeshCorePacketParser.Event.ChannelDataIgnored,
            is MeshCorePacketParser.Event.NoMoreMessages -> handleDrainedMessage(event)

            is MeshCorePacketParser.Event.ContactsStart,
            is MeshCorePacketParser.Event.EndOfContacts -> Unit

            is MeshCorePacketParser.Event.ContactEntry ->
                upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)

            is MeshCorePacketParser.Event.Sent -> {
                // A Sent with nothing queued is ignored rather than applied to a later command.
                val send = pendingSends.removeFirstOrNull() ?: return
                if (send.kind == PendingSend.Kind.ANON_REQ) {
                    val query = pendingRegionsQuery
                    // Only the first Sent fills the tag, so a later reply cannot repoint a query
                    // that is already tagged.
                    if (query != null && query.tag == null) {
                        pendingRegionsQuery = query.copy(tag = event.expectedAck)
                    }
                    return
                }
                if (send.kind == PendingSend.Kind.PATH_DISCOVERY) return
                // Sends without a message id, or whose message is gone from the repository, need
                // nothing further.
                val messageId = send.messageId ?: return
                val message = messageRepository.getById(messageId) ?: return
                // Only SENDING moves to SENT, so a late reply never pulls back a message that has
                // already reached another state.
                if (message.sendState != SendState.SENDING) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} keep ${message.sendState} " +
                            "(Sent expectedAck=${event.expectedAck})"
                    )
                } else {
                    messageRepository.updateSendState(messageId, SendState.SENT, message.relays, null, null)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} SENDING \u2192 SENT " +
                            "(Sent expectedAck=${event.expectedAck})"
                    )
                }
                if (send.kind == PendingSend.Kind.CONTACT_DM) {
                    // A flooded DM records the scope it went out under; a direct one has none.
                    val dmContactId = message.dmContactId
                    // A nonzero route flag marks a flooded send, which is stamped with the
                    // effective scope for the contact's region; a direct send, or one without a
                    // contact, stores null.
                    val scope = if (event.routeFlag != 0 && dmContactId != null) {
                        effectiveScope(dmRegionFor(dmContactId))
                    } else {
                        null
                    }
                    messageRepository.updateMeshcoreScope(messageId, scope)
                }
                // An expected ack of 0 cannot be matched later, so no delivery tracking is set up
                // for it.
                if (send.kind == PendingSend.Kind.CONTACT_DM && event.expectedAck != 0) {
                    // Stale entries are swept before the new ack is added.
                    sweepPendingDeliveries()
                    pendingDeliveries[event.expectedAck] = Pair(messageId, currentTimeMs())
                    val contactId = message.dmContactId
                    val networkId = cachedNetworkId
                    // A stored outbound path is recorded only for direct sends (route flag 0), and
                    // only when both a contact and a current network id are known.
                    val path = if (event.routeFlag == 0 && contactId != null && networkId != null) {
                        contactRepository.getPresence(contactId, networkId)?.outboundPath
                    } else {
                        null
                    }
                    // Route entries whose ack is no longer pending delivery are dropped, so this
                    // map never holds more acks than the delivery map.
                    pendingDirectRoutes.keys.retainAll(pendingDeliveries.keys)
                    // A null or empty path records no route, since there would be no hops to
                    // attribute.
                    if (contactId != null && !path.isNullOrEmpty()) {
                        pendingDirectRoutes[event.expectedAck] =
                            contactId to path.map { it.lowercase(Locale.ROOT) }
                    }
                    // Hands the waiting retry the node's estimated timeout and whether the send
                    // was flooded, for example 8000 to true for a flooded send.
                    dmRetries[messageId]?.sent?.complete(event.estTimeoutMs.toLong() to (event.routeFlag != 0))
                }
            }

            is MeshCorePacketParser.Event.BinaryResponse -> handleBinaryResponse(event)

            is MeshCorePacketParser.Event.DefaultFloodScope -> {
                // An unsolicited scope report must not consume another command's entry, yet its
                // value is still applied.
                if (pendingSends.firstOrNull()?.kind == PendingSend.Kind.CONTROL_DEFAULT_SCOPE) {
                    pendingSends.removeFirst()
                }
                _defaultScopeName.value = event.name
                _defaultScopeKnown.value = true
            }

            is MeshCorePacketParser.Event.AutoAddConfig -> {
                // Same head check as for the default scope: the entry is popped only for a
                // matching control command.
                if (pendingSends.firstOrNull()?.kind == PendingSend.Kind.CONTROL_AUTO_ADD) {
                    pendingSends.removeFirst()
                }
                _autoAdd.value = MeshCoreAutoAdd.fromWire(event.bitmask, event.maxHops)
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                    "AutoAdd: bitmask=0x${event.bitmask.toString(16)} maxHops=${event.maxHops}"
                )
            }

            is MeshCorePacketParser.Event.Ok -> {
                // An Ok with an empty queue is ignored.
                val send = pendingSends.removeFirstOrNull() ?: return
                send.completion?.complete(true)
                // An accepted import or identity command completes without key bytes and touches
                // no message.
                if (send.kind == PendingSend.Kind.CONTROL_IDENTITY) {
                    send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok())
                    return
                }
                // An accepted upsert proves the contact table had room, so the full flag is
                // cleared.
                if (send.kind == PendingSend.Kind.CONTACT_UPSERT) {
                    _contactsFull.value = false
                }
                val messageId = send.messageId ?: return
                val message = messageRepository.getById(messageId) ?: return
                if (message.sendState != SendState.SENDING) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} keep ${message.sendState} (Ok)"
                    )
                } else {
                    messageRepository.updateSendState(messageId, SendState.SENT, message.relays, null, null)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} SENDING \u2192 SENT (Ok)"
                    )
                }
            }

            is MeshCorePacketParser.Event.Err -> {
                // The head is popped even when it may be null; a null send still reaches the
                // generic error event at the end.
                val send = pendingSends.removeFirstOrNull()
                send?.completion?.complete(false)
                // Identity, key export and self info rejections go only to their waiter, with the
                // decoded error code, and never fail a message.
                if (send != null && (send.kind == PendingSend.Kind.CONTROL_IDENTITY ||
                        send.kind == PendingSend.Kind.CONTROL_EXPORT_KEY ||
                        send.kind == PendingSend.Kind.CONTROL_SELF_INFO)
                ) {
                    send.identityCompletion?.complete(
                        MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.fromWire(event.errorCode))
                    )
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Identity command rejected (${send.kind}): ${meshCoreErrorText(event.errorCode)}"
                    )
                    return
                }
                // A refused regions query is simply dropped so no later Sent is taken as its
                // reply.
                if (send?.kind == PendingSend.Kind.ANON_REQ) {
                    pendingRegionsQuery = null
                    return
                }
                // Discovery is cleared before logging, so the log shows the contact that was
                // refused.
                if (send?.kind == PendingSend.Kind.PATH_DISCOVERY) {
                    val discovery = pendingPathDiscovery
                    pendingPathDiscovery = null
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Path discovery: refused (${meshCoreErrorText(event.errorCode)}) " +
                            "contact=${discovery?.contactHex}"
                    )
                    return
                }
                val errorText = meshCoreErrorText(event.errorCode)
                // A rejected command without a message cannot fail a message, so it only updates
                // the scope, table-full and contact-add state.
                if (send != null && send.messageId == null) {
                    // A rejected command that carries no message.
                    lastAppliedScope = null
                    if (event.errorCode == MeshCoreErrorCode.TABLE_FULL.wire) {
                        _contactsFull.value = true
                    }
                    if (send.kind == PendingSend.Kind.CONTACT_UPSERT) {
                        // Stored so that the direct message resent after this add can fail with a
                        // readable cause instead of the raw error.
                        contactAddFailure = if (event.errorCode == MeshCoreErrorCode.TABLE_FULL.wire) {
                            "the contact list of the node is full"
                        } else {
                            "the node would not add this contact ($errorText)"
                        }
                    }
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Command rejected (${send.kind}): $errorText [err ${event.errorCode}]"
                    )
                    return
                }
                // NOT_FOUND on a direct message that still has recovery data first tries the
                // contact recovery; if that returns false, the message fails below.
                if (event.errorCode == MeshCoreErrorCode.NOT_FOUND.wire &&
                    send != null && send.dmRecovery != null
                ) {
                    if (recoverDmToUnknownContact(send)) return
                }
                // A DM already resent after adding its contact fails with the add's reason.
                val afterRetry = send != null &&
                    send.kind == PendingSend.Kind.CONTACT_DM && send.dmRecovery == null
                // For example, if the add failed with TABLE_FULL, the resend fails with "the
                // contact list of the node is full" instead of the resend's own error text.
                val reason = contactAddFailure?.takeIf { afterRetry } ?: errorText
                // The stored reason is used once, so a later unrelated failure does not inherit
                // it.
                if (afterRetry) {
                    contactAddFailure = null
                }
                val messageId = send?.messageId
                if (messageId != null) {
                    markSendFailed(messageId, reason)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} \u2192 FAILED ($reason)" +
                            if (afterRetry) " [after add-contact retry]" else ""
                    )
                }
                // Emitted for every rejection that reaches this point, including one with no
                // queued send.
                _events.emit(ProtocolEvent.Error("MeshCore error ${event.errorCode}: $reason", isFatal = false))
            }

            is MeshCorePacketParser.Event.PrivateKey -> {
                // A private key arriving when no export is at the head is logged and left
                // unqueued, so it cannot be matched to another command.
                if (pendingSends.firstOrNull()?.kind != PendingSend.Kind.CONTROL_EXPORT_KEY) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Unsolicited RESP_CODE_PRIVATE_KEY, ignored"
                    )
                    return
                }
                val send = pendingSends.removeFirst()
                val privateKey = event.privateKey
                // Only 64 bytes count as a key; any other length completes the export as rejected
                // with ILLEGAL_ARGUMENT, and the support flag is left as it was.
                if (privateKey.size == 64) {
                    _privateKeyExportSupported.value = true
                    send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok(privateKey))
                } else {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "RESP_CODE_PRIVATE_KEY carried ${privateKey.size} bytes, expected 64"
                    )
                    send.identityCompletion?.complete(
                        MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.ILLEGAL_ARGUMENT)
                    )
                }
            }

            is MeshCorePacketParser.Event.Disabled -> {
                val kind = pendingSends.firstOrNull()?.kind
                // Disabled is only meaningful as an answer to key export or identity import;
                // otherwise nothing is popped.
                if (kind != PendingSend.Kind.CONTROL_EXPORT_KEY && kind != PendingSend.Kind.CONTROL_IDENTITY) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Unsolicited RESP_CODE_DISABLED, ignored"
                    )
                    return
                }
                val send = pendingSends.removeFirst()
                // The head's kind picks which support flag turns false, and that flag stays false
                // on this instance.
                if (kind == PendingSend.Kind.CONTROL_EXPORT_KEY) {
                    _privateKeyExportSupported.value = false
                } else {
                    _privateKeyImportSupported.value = false
                }
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                    "Firmware built without this command ($kind)"
                )
                send.identityCompletion?.complete(MeshCoreIdentityOutcome.Disabled)
            }

            is MeshCorePacketParser.Event.SelfInfo -> {
                // Self info that no self info command is waiting for is dropped without popping or
                // logging.
                if (pendingSends.firstOrNull()?.kind != PendingSend.Kind.CONTROL_SELF_INFO) return
                val send = pendingSends.removeFirst()
                // The self info is applied before the waiter is completed, so the waiting caller
                // resumes after it has been applied.
                applySelfInfo(event)
                send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok())
            }

            else -> Unit
        }
    }

    /*
     * Turns a connected MeshCore device's periodic status replies into ProtocolEvents on a shared
     * flow. Two coroutine loops in protocolScope send battery/storage, device-time and radio-stats
     * requests through the framer, and only while the app is in the foreground. The parser's replies
     * come back through handleBattAndStorage and handleRadioStats. Radio stats keep a baseline between
     * calls, so utilization is reported only from the second reply on.
     */
    /**
     * Sends a battery/storage query to check that the device still answers.
     * Returns false without sending while the handshake is not complete.
     */
    suspend fun sendLivenessPing(): Boolean {
        if (phase != Phase.READY) {
            return false
        }
        framer.send(framer.buildGetBattAndStorage())
        return true
    }

    private suspend fun handleBattAndStorage(event: MeshCorePacketParser.Event.BattAndStorage) {
        val volts = event.batteryMv / 1000.0f
        // Maps 3.0–4.2 V linearly onto 0–100, e.g. 3600 mV gives 0.6/1.2 = 50, 4500 mV clamps to
        // 100 and 2900 mV to 0; exactly 0 mV yields 101, outside that range.
        val percent = if (event.batteryMv == 0) 101 else ((volts - 3.0f) / 1.2f * 100f).toInt().coerceIn(0, 100)
        _events.emit(ProtocolEvent.BatteryReceived(percent, volts))
    }

    private fun startBatteryPolling() {
        // Cancelling first keeps a restart from leaving two loops polling at once.
        batteryPollJob?.cancel()
        batteryPollJob = protocolScope?.launch {
            while (isActive) {
                // In the background the loop skips sending but keeps waiting, so polling resumes
                // by itself later.
                if (isForeground()) {
                    try {
                        framer.send(framer.buildGetBattAndStorage())
                        framer.send(framer.buildGetDeviceTime())
                    } catch (e: CancellationException) {
                        // Rethrown so that cancel() ends the loop instead of being logged as a
                        // poll failure.
                        throw e
                    } catch (e: Exception) {
                        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "Battery poll failed, stopping: ${e.message}")
                        // Any other send error ends this loop for good, until startBatteryPolling
                        // is called again.
                        return@launch
                    }
                }
                // The wait comes after the send, so the first poll goes out as soon as the loop
                // starts.
                delay(5 * 60_000)
            }
        }
    }

    /**
     * Set the device clock to current phone time
     * and re-query it.
     */
    suspend fun syncDeviceTime() {
        stateMutex.withLock {
            // Whole seconds since the epoch, truncated to Int.
            val nowSecs = (currentTimeMs() / 1000).toInt()
            sendControlFrame(framer.buildSetDeviceTime(nowSecs), PendingSend.Kind.CONTROL)
            // Sent under the same lock right after the set, so the returned time reflects the new
            // clock.
            framer.send(framer.buildGetDeviceTime())
        }
    }

    private fun startRadioStatsPolling() {
        radioStatsPollJob?.cancel()
        // Cleared so that the first reply after a restart only sets a fresh baseline.
        airSecsBaseline = null
        radioStatsPollJob = protocolScope?.launch {
            while (isActive) {
                if (isForeground()) {
                    try {
                        framer.send(framer.buildGetRadioStats())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "Radio stats poll failed, stopping: ${e.message}")
                        return@launch
                    }
                }
                delay(2 * 60_000)
            }
        }
    }

    private suspend fun handleRadioStats(event: MeshCorePacketParser.Event.RadioStats) {
        val airSecs = event.txAirSecs + event.rxAirSecs
        val nowMs = currentTimeMs()

        val base = airSecsBaseline
        // A falling counter or a clock that has not advanced gives null. Otherwise, e.g. 6
        // air-seconds over 120000 ms gives 6 × 1000 / 120000 × 100 = 5%.
        val util = if (base != null && airSecs >= base && nowMs > airBaselineAtMs) {
            ((airSecs - base).toFloat() * 1000f / (nowMs - airBaselineAtMs).toFloat() * 100f)
                .coerceIn(0f, 100f)
        } else {
            null
        }
        // The baseline moves on every reply, including ones that produced no utilization.
        airSecsBaseline = airSecs
        airBaselineAtMs = nowMs

        // A noise floor of 0 is reported as no value (null).
        val noise = if (event.noiseFloorDbm != 0) event.noiseFloorDbm else null

        _events.emit(ProtocolEvent.RadioQualityReceived(noise, util))
    }

    /*
     * Turns a parsed MeshCore channel packet into a stored incoming message, or into a reaction when
     * its body reacts to a message not yet answered. The handler resolves the conversation, the sender
     * contact, the reply target, the relay path and the hop count. It then either merges the packet
     * into an existing twin or inserts a new message, records receptions and path observations, emits
     * a MessageReceived event and indexes the message. recentChannelMessages links content hashes to
     * stored ids, so a reaction or reply resolves only to messages indexed earlier.
     */
    /**
     * nodeId prefixes every stored channel message id and is written as fromNodeId on incoming
     * messages.
     */
    private suspend fun handleIncomingChannelMessage(event: MeshCorePacketParser.Event.ChannelMessage) {
        val slot = event.channelIndex
        // A slot with no mapped conversation drops the packet without storing anything.
        val convKey = conversationKeyForSlot(slot) ?: return
        // A whole-body emoji reaction to a message we do not know is handled as a reaction and not stored.
        // When the reaction hash matches one of our own sent reactions, the message is kept and shown as that emoji.
        var matchedReaction: SentReaction? = null
        var channelBody = event.body
        // Reaction decoding needs a sender name, so anonymous packets are always treated as
        // ordinary text.
        if (event.senderNodeName != null) {
            val decodedReaction = MeshCoreReactionParser.parseChannelReaction(event.body)
            if (decodedReaction != null) {
                val answered = answeredReaction(ChannelMessageKey(slot, decodedReaction.messageHash))
                // An unanswered reaction is handed off and the method returns, so no message,
                // reception or event is produced.
                if (answered == null) { handleIncomingChannelReaction(decodedReaction, event.senderNodeName, slot); return } else {
                    matchedReaction = answered
                    channelBody = decodedReaction.emoji
                }
            }
        }
        val fromContactId = if (event.senderNodeName != null)
            // An empty string means the sender is unresolved, and every later contact update
            // checks isNotEmpty.
            resolveContactByName(event.senderNodeName) ?: "" else ""
        val inboundTimestampMs = event.unixSeconds.unsignedToLongMs()
        // The normalized sender label, used in the message id and the duplicate key.
        val labelHash = event.senderNodeName?.trim()?.lowercase() ?: "unknown"
        val pathRecord = consumeIncomingPathForChannel(slot, event.rawText, event.unixSeconds)
        // Ordered relay-node hashes of the path this message took; empty when no path record was consumed.
        val pathTakenNodeHashes = pathRecord?.pathNodeIds ?: emptyList()

        // Resolve the reply target: a matched reaction's target first, then a `↳` reply prefix
        // (a recently heard channel message, else one of our own sent reactions), then a quote in the body.
        var replyToMessageId: String? = matchedReaction?.targetMessageId
        // The reply prefix is parsed from the raw body only when no reaction matched.
        if (matchedReaction == null) {
            val replyMatch = MeshCoreReactionParser.parseReply(event.body)
            if (replyMatch != null) {
                val lookupKey = ChannelMessageKey(slot, replyMatch.messageHash)
                val localQuotedId = recentChannelMessages[lookupKey]
                if (localQuotedId != null) {
                    replyToMessageId = localQuotedId; channelBody = replyMatch.body
                } else {
                    val answered = answeredReaction(lookupKey)
                    if (answered != null) {
                        matchedReaction = answered; replyToMessageId = answered.targetMessageId
                        channelBody = replyMatch.body
                    }
                }
            }
        }
        // The message-list lambda lets the quote lookup read this conversation's history only when
        // it needs it.
        val resolvedReplyTarget = replyToMessageId
            ?: resolveQuoteReplyTarget(event.body) { recentChannelMessages(convKey) }

        // Hop count: the number of recovered relay hashes when present, else derived from the path length byte.
        val decodedHopCount = if (pathTakenNodeHashes.isNotEmpty()) {
            pathTakenNodeHashes.size
        } else {
            meshCorePathHopCount(event.pathLenByte)
        }
        val decodedSnr = pathRecord?.snr ?: event.snr
        val path = pathRecord

        // A re-heard channel message is matched by sender label and timestamp within the conversation.
        val twin = messageRepository.findTwinInConversation(
            convKey, "ch$slot:$labelHash:$inboundTimestampMs")
        // A twin whose body differs does not count as a duplicate, so the packet falls through and
        // is stored as a new message.
        if (twin != null && twin.body == channelBody) {
            if (twin.isOutgoing) return // an echo of our own channel send
            if (fromContactId.isNotEmpty()) {
                // Fills in a missing sender on the earlier copy and never overwrites one that is
                // already set.
                if (twin.fromContactId.isEmpty()) messageRepository.updateFromContactId(twin.id, fromContactId)
                recordReception(fromContactId, decodedHopCount, decodedSnr, pathRecord?.rssi,
                    isDirectFromConsumed(pathRecord, event.pathLenByte), inboundTimestampMs, pathTakenNodeHashes.lastOrNull())
            }
            // Re-indexing points the hash at the twin, so later reactions land on the stored copy.
            if (event.senderNodeName != null) indexChannelMessageForReactions(slot, channelBody, event.unixSeconds, twin.id)
            collectReceptions(twin.id, pathRecord, true)
            return
        }
        // The channel id carries the sender-label hash so two distinct senders in the same second
        // don't collide to one id.
        val timedMsgId = "$nodeId:ch$slot:$labelHash:$inboundTimestampMs"
        val message = Message(
            id = timedMsgId, channelId = convKey, dmContactId = null,
            nodeId = nodeId, fromContactId = fromContactId, isOutgoing = false,
            body = channelBody, replyToId = resolvedReplyTarget,
            timestampMs = currentTimeMs(), nodeTimestampMs = inboundTimestampMs,
            hops = decodedHopCount, rssi = path?.rssi, snr = event.snr,
            pathNodeIds = pathTakenNodeHashes,
            meshcoreScope = path?.scope,
            replyReaction = matchedReaction?.emoji,
            pathReceptions = heardBeforeDecode(path, pathTakenNodeHashes)
        )
        messageRepository.insertAndTrimChannel(message, convKey)
        // Runs after the insert so that the receptions refer to a message id that already exists.
        registerStoredReceptions(message.id, pathRecord, pathTakenNodeHashes, message.pathReceptions)
        if (fromContactId.isNotEmpty()) {
            recordReception(fromContactId, decodedHopCount, decodedSnr, path?.rssi,
                isDirect = isDirectFromConsumed(path, event.pathLenByte),
                timestampMs = inboundTimestampMs, lastHopHex = pathTakenNodeHashes.lastOrNull())
        }
        // With a known sender, a recovered route and a network id, update the contact's inbound path
        // and record the path observation.
        val networkId = cachedNetworkId
        // All three are needed because the path is stored per contact and per network.
        if (pathTakenNodeHashes.isNotEmpty() && fromContactId.isNotEmpty() && networkId != null) {
            contactRepository.updateInboundPath(fromContactId, networkId, pathTakenNodeHashes, currentTimeMs())
            pathObservationRepository.record(
                contactId = fromContactId, direction = PathDirection.INBOUND,
                path = TimestampedPath(pathTakenNodeHashes, message.timestampMs),
                networkId = networkId, rxSnrDb = decodedSnr)
        }
        // Adjacency is recorded even for unknown senders, and it is a no-op input only when the
        // path is empty.
        recordMeshCorePathAdjacency(cachedNetworkId, pathTakenNodeHashes, currentTimeMs())

        // Emitted only after storage, so subscribers can load the message by id.
        _events.emit(ProtocolEvent.MessageReceived(message))
        // Messages without a sender are never indexed, so no reaction or reply can later target
        // them.
        if (event.senderNodeName == null) return

        // Index the heard message under its content hash so a later reaction or reply resolves to it.
        indexChannelMessageForReactions(slot, channelBody, event.unixSeconds, message.id)
    }

    /*
     * Handles an incoming MeshCore direct message: resolves the sender, separates reactions, replies
     * and quotes from plain text, then stores the message and records the route it took. Each DM runs
     * through one suspend handler that reads the shared caches below, writes to the message, contact
     * and path-observation repositories, and finally publishes a MessageReceived event. The cached
     * network id decides whether inbound-path data can be saved.
     */
    /**
     * DMs from senders that resolveSenderId cannot map are logged and dropped before anything is
     * stored.
     */
    private suspend fun handleIncomingContactMessage(event: MeshCorePacketParser.Event.ContactMessage) {
        val fromContactId = resolveSenderId(event.fromHexId)
        if (fromContactId == null) {
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.EVENT,
                "DM from unknown contact ${event.fromHexId} dropped",
            )
            return
        }
        var answered: SentReaction? = null
        var body = event.body
        // A reaction whose hash matches one of our own sent reactions is kept as a message
        // carrying its emoji; any other reaction goes to handleIncomingDmReaction and nothing is
        // stored.
        val dmReaction = MeshCoreReactionParser.parseDmReaction(event.body)
        if (dmReaction != null) {
            answered = answeredReaction(DmMessageKey(fromContactId, dmReaction.messageHash))
            if (answered == null) {
                handleIncomingDmReaction(dmReaction, fromContactId)
                return
            }
            // A reaction to one of our own reactions is stored as a message carrying the emoji.
            body = dmReaction.emoji
        }
        val timestampMs = event.unixSeconds.unsignedToLongMs()
        // With no pending path, the path is empty and rssi and scope stay null.
        val consumed = consumeIncomingPathForDm(event.fromHexId)
        val pathNodeIds = consumed?.pathNodeIds ?: emptyList()
        var replyToId: String? = answered?.targetMessageId
        // A reply hash is looked up first among recent DMs, then among our sent reactions; the
        // reply prefix is stripped from the body only on a match.
        if (answered == null) {
            val reply = MeshCoreReactionParser.parseReply(event.body)
            if (reply != null) {
                val key = DmMessageKey(fromContactId, reply.messageHash)
                val quotedId = recentDmMessages[key]
                if (quotedId != null) {
                    replyToId = quotedId
                    body = reply.body
                } else {
                    val replyReaction = answeredReaction(key)
                    if (replyReaction != null) {
                        answered = replyReaction
                        replyToId = replyReaction.targetMessageId
                        body = reply.body
                    }
                }
            }
        }
        if (replyToId == null) {
            // Fall back to matching a quoted text against the recent messages of this DM.
            replyToId = resolveQuoteReplyTarget(event.body) { messageRepository.recentForDm(fromContactId, 50) }
        }

        // The id joins node, sender hex id and sender timestamp, while timestampMs is the local
        // receive time. With three path node ids the hop count is 3; with an empty path it comes
        // from pathLenByte.
        val message = Message(
            id = "$nodeId:dm:${event.fromHexId}:$timestampMs",
            channelId = null,
            fromContactId = fromContactId,
            nodeId = nodeId,
            dmContactId = fromContactId,
            isOutgoing = false,
            body = body,
            replyToId = replyToId,
            timestampMs = currentTimeMs(),
            nodeTimestampMs = timestampMs,
            hops = pathNodeIds.size.takeUnless { pathNodeIds.isEmpty() }
                ?: meshCorePathHopCount(event.pathLenByte),
            rssi = consumed?.rssi,
            snr = event.snr,
            pathNodeIds = pathNodeIds,
            meshcoreScope = consumed?.scope,
            replyReaction = answered?.emoji,
            pathReceptions = heardBeforeDecode(consumed, pathNodeIds),
        )
        messageRepository.insertAndTrimDm(message, fromContactId)
        // Runs after the insert, so the stored message id already exists when receptions are
        // attached to it.
        registerStoredReceptions(message.id, consumed, pathNodeIds, message.pathReceptions)
        recordReception(
            fromContactId,
            pathNodeIds.size.takeUnless { pathNodeIds.isEmpty() } ?: meshCorePathHopCount(event.pathLenByte),
            consumed?.snr ?: event.snr,
            consumed?.rssi,
            isDirectFromConsumed(consumed, event.pathLenByte),
            timestampMs,
            pathNodeIds.lastOrNull(),
        )
        if (pathNodeIds.isNotEmpty()) {
            val networkId = cachedNetworkId
            if (networkId != null) {
                contactRepository.updateInboundPath(fromContactId, networkId, pathNodeIds, currentTimeMs())
                pathObservationRepository.record(
                    fromContactId,
                    PathDirection.INBOUND,
                    TimestampedPath(pathNodeIds, message.timestampMs),
                    networkId,
                    consumed?.snr ?: event.snr,
                )
            }
        }
        // Called even when the path is empty or the network id is null.
        recordMeshCorePathAdjacency(cachedNetworkId, pathNodeIds, currentTimeMs())
        // A MutableSharedFlow with no replay drops the event when nothing is collecting; otherwise
        // emit suspends until collectors take it.
        _events.emit(ProtocolEvent.MessageReceived(message))
        // Indexes the final body, so replies are keyed by their stripped text and reaction replies
        // by the emoji.
        indexDmMessageForReactions(fromContactId, body, event.unixSeconds, message.id)
    }

    /*
     * Matches MeshCore reactions and quote-replies to locally stored messages and announces the
     * results as protocol events. A reaction names its target only by a hash of the target's body and
     * sender timestamp, so incoming messages are indexed under that hash in bounded maps. Reactions
     * that arrive before their target are buffered and replayed when the target is indexed. Resolved
     * reactions are written to the MessageRepository and then emitted on the shared flow, which also
     * carries ADVERT activity records. Nothing here synchronizes the LinkedHashMaps, so calls into
     * them are expected to be serialized.
     */
    /**
     * nodeId becomes the owner of emitted activity records and prefixes their ids.
     */
    private suspend fun handleIncomingChannelReaction(
        parsed: MeshCoreReactionParser.ParsedChannelReaction,
        senderName: String,
        channelIndex: Int,
    ) {
        // Channel reactions identify the sender only by display name,
        // so resolve it against known contacts.
        val fromContactId = resolveContactByName(senderName)
        // The channel index is part of the key, so equal hashes on different channels stay apart.
        val key = ChannelMessageKey(channelIndex = channelIndex, messageHash = parsed.messageHash)
        val targetMessageId = recentChannelMessages[key]

        // The key is removed and re-inserted to move it to the end of insertion order.
        // evictIfNeeded drops entries from the front, so recently matched messages survive
        // longest.
        if (targetMessageId != null) {
            // Move to end of LRU by re-inserting
            recentChannelMessages.remove(key)
            recentChannelMessages[key] = targetMessageId
            persistReaction(targetMessageId, fromContactId, parsed.emoji)
        } else {
            // Reaction arrived before the target message — buffer it
            pendingChannelReactions.getOrPut(key) { mutableListOf() }
                .add(PendingChannelReaction(parsed, fromContactId, currentTimeMs()))
            // Pending reactions are capped at 100 keys. Evicting a key discards every reaction
            // buffered under it.
            evictIfNeeded(pendingChannelReactions, 100)
        }
    }

    private suspend fun handleIncomingDmReaction(
        parsed: MeshCoreReactionParser.ParsedDmReaction,
        fromContactId: String,
    ) {
        // This lookup succeeds only when fromContactId is the same string as the peerPublicKeyHex
        // used when the message was indexed.
        val key = DmMessageKey(fromContactId, parsed.messageHash)
        val targetMessageId = recentDmMessages[key]

        if (targetMessageId != null) {
            recentDmMessages.remove(key)
            recentDmMessages[key] = targetMessageId
            persistReaction(targetMessageId, fromContactId, parsed.emoji)
        } else {
            pendingDmReactions.getOrPut(key) { mutableListOf() }
                .add(PendingDmReaction(parsed, fromContactId, currentTimeMs()))
            evictIfNeeded(pendingDmReactions, 100)
        }
    }

    /**
     * Persist a decoded reaction and announce it as an event.
     */
    private suspend fun persistReaction(messageId: String, fromContactId: String, emoji: String) {
        val reaction = Reaction(
            messageId = messageId,
            fromContactId = fromContactId,
            emoji = emoji,
            timestampMs = currentTimeMs(),
        )
        // The reaction is stored before the event is emitted, so a collector handling the event
        // can already read it from the repository.
        messageRepository.addReaction(reaction)
        _events.emit(ProtocolEvent.ReactionReceived(reaction))
    }

    /**
     * If `body` quote-replies to something, resolve the local id of the message
     * it quotes — `null` when it is not a quote-reply or the target is not known.
     */
    private suspend fun resolveQuoteReplyTarget(
        body: String,
        findCandidates: suspend () -> List<Message>,
    ): String? {
        val parsed = MeshCoreQuoteReply.parse(body) ?: return null
        val candidates = findCandidates()
        if (candidates.isEmpty()) return null
        // An empty name resolution becomes null, so the preference below does not favour messages
        // with an empty sender id.
        val quoterId = resolveContactByName(parsed.mentionName).takeIf { it.isNotEmpty() }

        // Splits are tried in order, and the first split with any match decides the result. Among
        // its matches, a message from the quoting contact wins; otherwise the first candidate in
        // list order is used. For example, with matches [A from X, B from quoter], the result is
        // B.
        for (split in parsed.splits) {
            val matches = candidates.filter { MeshCoreQuoteReply.matchesTarget(split, it.body) }
            if (matches.isEmpty()) continue
            return (matches.firstOrNull { it.fromContactId == quoterId } ?: matches.first()).id
        }
        return null
    }

    /**
     * Index a channel message so reactions to it can be matched.
     */
    private suspend fun indexChannelMessageForReactions(
        channelIndex: Int,
        body: String,
        senderTimestampSeconds: Int,
        messageId: String,
    ) {
        // The hash covers both body and sender timestamp seconds. The same text sent in different
        // seconds therefore gets a different key.
        val hash = MeshCoreReactionParser.generateMessageHash(body, senderTimestampSeconds)
        val key = ChannelMessageKey(channelIndex, hash)
        recentChannelMessages[key] = messageId
        // Up to 200 indexed messages are kept, twice the cap for pending reaction keys.
        evictIfNeeded(recentChannelMessages, 200)

        // Check for pending reactions on this message.
        drainPendingChannelReactions(key, messageId)
    }

    private suspend fun indexDmMessageForReactions(
        peerPublicKeyHex: String,
        body: String,
        senderTimestampSeconds: Int,
        messageId: String,
    ) {
        val hash = MeshCoreReactionParser.generateMessageHash(body, senderTimestampSeconds)
        val key = DmMessageKey(peerPublicKeyHex, hash)
        recentDmMessages[key] = messageId
        evictIfNeeded(recentDmMessages, 200)

        drainPendingDmReactions(key, messageId)
    }

    /**
     * A sent reaction is returned only when the same key is not also an indexed incoming message.
     * A real message that shares the hash therefore takes precedence.
     */
    private fun answeredReaction(key: ChannelMessageKey): SentReaction? =
        sentChannelReactions[key]?.takeUnless { recentChannelMessages.containsKey(key) }
    private fun answeredReaction(key: DmMessageKey): SentReaction? =
        sentDmReactions[key]?.takeUnless { recentDmMessages.containsKey(key) }
    /**
     * Record the reaction we sent under the hashes of both the wire text
     * and the bare emoji.
     */
    private fun <K> rememberSentReaction(
        index: LinkedHashMap<K, SentReaction>,
        keyOf: (String) -> K,
        wireText: String,
        emoji: String,
        senderTimestampSeconds: Int,
        targetMessageId: String,
    ) {
        val sent = SentReaction(targetMessageId, emoji)
        // Both hashes point to one SentReaction, so a reference computed over either the wire text
        // or the bare emoji resolves. Each sent reaction uses two entries, so the 200-entry cap
        // holds about 100 reactions.
        listOf(wireText, emoji).forEach { text ->
            index[keyOf(MeshCoreReactionParser.generateMessageHash(text, senderTimestampSeconds))] = sent
        }
        evictIfNeeded(index, 200)
    }

    private suspend fun drainPendingChannelReactions(key: ChannelMessageKey, messageId: String) {
        // The list is removed before persisting, so each buffered reaction is stored once, in
        // arrival order.
        pendingChannelReactions.remove(key)?.forEach { pending ->
            persistReaction(messageId, pending.fromContactId, pending.parsed.emoji)
        }
    }

    private suspend fun drainPendingDmReactions(key: DmMessageKey, messageId: String) {
        pendingDmReactions.remove(key)?.forEach { pending ->
            persistReaction(messageId, pending.fromContactId, pending.parsed.emoji)
        }
    }

    /**
     * Entries are dropped oldest-first in insertion order until size is at most maxSize. For
     * example, size 203 with maxSize 200 removes the three oldest.
     */
    private fun <K, V> evictIfNeeded(map: LinkedHashMap<K, V>, maxSize: Int) {
        if (map.size <= maxSize) return
        val it = map.entries.iterator()
        while (map.size > maxSize && it.hasNext()) {
            it.next()
            // Removing through the iterator keeps the loop from failing with a
            // concurrent-modification error.
            it.remove()
        }
    }

    /** Emit an ADVERT activity for a contact's advert. */
    private suspend fun emitAdvertActivity(
        contactId: String,
        longName: String?,
        role: String?,
        timestampMs: Long,
        position: GeoPosition? = null,
    ) {
        // The id depends only on node, contact and timestamp. The same advert reported twice with
        // equal timestampMs therefore yields the same id.
        val id = "$nodeId:activity:ADVERT:$contactId:$timestampMs"
        _events.emit(
            ProtocolEvent.ActivityReceived(
                ActivityRecord(
                    id = id,
                    nodeId = nodeId,
                    packetType = ActivityType.ADVERT,
                    fromContactId = contactId,
                    timestampMs = timestampMs,
                    payloadJson = Json.encodeToString(
                        ActivityPayload.serializer(),
                        ActivityPayload.Advert(
                            longName = longName,
                            role = role,
                            latitude = position?.latitude,
                            longitude = position?.longitude,
                        ),
                    ),
                )
            )
        )
    }

    /*
     * Keeps MeshCore contacts in the repository and two in-memory lookups in step: hex user id to
     * contact id, and lowercased long name to contact id. Every new or changed contact is announced as
     * a ContactUpdated event on a shared flow. The name cache is checked before the repository. A
     * contact that arrives with a public key absorbs a key-less MeshCore placeholder of the same name.
     * Senders known only by name get a synthetic contact whose hex id is derived from the name.
     */
    private suspend fun upsertContactAndEmit(
        contact: Contact,
        outboundPath: List<String> = emptyList(),
        outboundPathHashMode: Int = 0,
    ) {
        // This is null for a missing or blank long name, so such contacts skip the placeholder
        // search and the name cache.
        val nameKey = contact.longName?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)

        // A contact with a public key may replace a key-less MeshCore placeholder of the same name.
        var placeholder: Contact? = null
        if (nameKey != null && contact.publicKey != null) {
            val cachedId = contactNameToId[nameKey]
            // A cache hit on this contact's own id yields no placeholder without querying the
            // repository. The repository is searched only when the name is not cached.
            val placeholderId = if (cachedId != null) {
                cachedId.takeIf { it != contact.id }
            } else {
                contactRepository.findMeshCorePlaceholderIdByName(nameKey)
            }
            if (placeholderId != null && placeholderId != contact.id) {
                // The candidate is merged only if it still has no public key and is MeshCore.
                // Otherwise placeholder stays null.
                placeholder = contactRepository.getById(placeholderId)
                    ?.takeIf { it.publicKey == null && it.protocol == NodeProtocol.MESHCORE }
            }
        }

        val presence = presenceForContact(contact, outboundPath, outboundPathHashMode)
        contactRepository.upsert(contact, presence)
        // A null presence means no presence was stored with the upsert, so the contact and path
        // are kept as pending.
        if (presence == null) {
            stashPending(
                PendingPresence(
                    contact.id,
                    contact,
                    null,
                    null,
                    contact.lastSeenMs,
                    outboundPath,
                    outboundPathHashMode
                )
            )
        }
        // Keys are lowercased so hex lookups ignore case.
        hexToContactId[contact.hexUserId.lowercase(Locale.ROOT)] = contact.id
        if (nameKey != null) {
            contactNameToId[nameKey] = contact.id
            evictIfNeeded(contactNameToId, 500)
        }
        // The merge runs after the real contact is upserted and the name cache points at its id,
        // so the cache never holds the deleted placeholder id afterwards.
        if (placeholder != null) {
            mergePlaceholderContact(placeholder, contact)
        }
        recordAnnouncedPathUpdate(contact, outboundPath)
        completePendingDiscovery(contact, outboundPath)
        _events.emit(ProtocolEvent.ContactUpdated(contact))
    }

    /** Moves all references from [placeholder] to [real], then deletes the placeholder. */
    private suspend fun mergePlaceholderContact(placeholder: Contact, real: Contact) {
        // References are moved before the delete so nothing is left pointing at the removed id.
        contactRepository.renameContactReferences(placeholder.id, real.id)
        contactRepository.deleteById(placeholder.id)
    }

    /**
     * Returns the contact id for [senderName], creating a synthetic MeshCore contact when none
     * is known yet. Returns an empty string for a blank name.
     */
    private suspend fun resolveContactByName(senderName: String): String {
        val trimmed = senderName.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        val nameKey = trimmed.lowercase(Locale.ROOT)
        // A cache hit returns at once, with no repository call and no event.
        contactNameToId[nameKey]?.let { return it }

        val existingId = contactRepository.findMeshCoreIdByName(trimmed)
        if (existingId != null) {
            contactNameToId[nameKey] = existingId
            evictIfNeeded(contactNameToId, 500)
            return existingId
        }

        // The hash is taken over the lowercased name, so "Bob" and "bob" give the same hex and the
        // same synthetic id.
        val hex = syntheticHexFromName(trimmed)
        val contact = Contact(
            Contact.syntheticMeshCoreId(hex),
            null,
            hex,
            meshCoreShortName(trimmed),
            trimmed,
            role = ContactRole.COMPANION,
            protocol = NodeProtocol.MESHCORE,
            firstSeenMs = currentTimeMs(),
            lastSeenMs = currentTimeMs(),
        )
        contactRepository.upsert(contact)
        hexToContactId[hex.lowercase(Locale.ROOT)] = contact.id
        contactNameToId[nameKey] = contact.id
        evictIfNeeded(contactNameToId, 500)
        _events.emit(ProtocolEvent.ContactUpdated(contact))
        return contact.id
    }

    /** First 6 bytes of the SHA-256 of the lowercased name, as 12 lowercase hex digits. */
    private fun syntheticHexFromName(name: String): String {
        val bytes = Sha256.digest(name.lowercase(Locale.ROOT).encodeToByteArray())
        val builder = StringBuilder(12)
        for (i in 0 until 6) {
            // Masking with 0xff maps a signed byte to 0..255. For example, byte -1 becomes 255,
            // giving "ff", and byte 10 gives "a", padded to "0a".
            builder.append((bytes[i].toInt() and 0xff).toString(16).padStart(2, '0'))
        }
        return builder.toString()
    }

    /*
     * Records MeshCore device channel slots: each slot's name and PSK become a shared Channel, which
     * is bound to the slot by a ChannelAssignment, linked to the node's network when it has one, and
     * announced as a ChannelDiscovered event. In-memory maps keyed by slot index hold the channel id
     * and the 16-byte secret alongside the repository rows. Debug entries record whether a secret was
     * stored, giving only its size when it was not.
     */
    /**
     * Inserts the channel into the global registry and the device-slot assignment
     * for [slotIndex], stores the channel PSK for repeat detection, and emits a
     * [ProtocolEvent.ChannelDiscovered] event.
     */
    internal suspend fun upsertChannelAndEmit(slotIndex: Int, name: String, psk: ByteArray?) {
        val channel = channelRepository.findOrCreate(
            protocol   = NodeProtocol.MESHCORE,
            name       = name,
            psk        = psk ?: ByteArray(0),
        )
        // The assignment id is built from nodeId and slotIndex, so calling again for the same slot
        // targets the same assignment.
        channelAssignmentRepository.upsert(
            ChannelAssignment(
                id              = ChannelAssignment.idFor(nodeId, slotIndex),
                nodeId          = nodeId,
                channelId       = channel.id,
                slotIndex       = slotIndex,
            )
        )
        // A later call for the same slot replaces the earlier channel id.
        channelIndexToId[slotIndex] = channel.id
        // If the node is missing or has no network, no NetworkChannel link or conversation key is
        // recorded.
        val networkId = nodeRepository.getById(nodeId)?.networkId
        if (networkId != null) {
            networkChannelRepository.findOrCreate(networkId, channel.id)
            knownConversationKeys.add(NetworkChannel.idFor(networkId, channel.id))
        }
        // Store the 16-byte secret for repeat detection; the secret itself is never logged.
        if (psk != null && psk.size == 16) {
            channelSecretsByIndex[slotIndex] = psk
            debugLog.log(
                nodeId = nodeId, nodeShortName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Repeat-detect: secret stored for ch[$slotIndex] \"${channel.name}\"",
            )
        } else {
            // Log the miss with size metadata only -- never log the secret bytes.
            debugLog.log(
                nodeId = nodeId, nodeShortName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Repeat-detect: ch[$slotIndex] \"${channel.name}\" pskSize=${psk?.size ?: -1} (cannot detect repeats)",
            )
        }
        // Emitted only after the repository writes, so subscribers find the channel already
        // persisted.
        _events.emit(ProtocolEvent.ChannelDiscovered(
            name            = channel.name,
            slotIndex       = slotIndex,
        ))
    }

    /*
     * Sends MeshCore channel text and records each send locally. One send runs under the state mutex:
     * it builds the wire text, fits it to the channel limit, picks a live or plain frame and flood
     * scope, and stores a SENDING message that is also emitted as an event. The send is then queued in
     * the pending list and registered for reaction and repeat matching. Finally the frame is written
     * and the retry job is armed. The mutex guards the shared device name, pending queue and framer.
     */
    /**
     * MeshCore clients need the payload room reduced by the "<nodeName>: " prefix
     * that receivers prepend when displaying the message.
     */
    suspend fun sendChannelMessage(
        channelSlot: Int,
        text: String,
        senderContactId: String?,
        replyId: String?,
    ) = withContext(Dispatchers.Default) {
        // Everything below runs under the lock, including the event emit, so a slow collector
        // delays other sends.
        stateMutex.withLock {
            val timestampSec = (currentTimeMs() / 1000L).toInt()
            // A reply is sent in MeshCore's quoted form, dated by the original's node
            // timestamp when known; without the original the plain text is sent.
            val replyTo = replyId?.let { messageRepository.getById(it) }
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
            val conversationKey = conversationKeyForSlot(channelSlot) ?: return@withContext
            // Live channels supply their own frame and flood scope; otherwise a plain
            // channel text frame is sent with the conversation's flood scope.
            val live = if (LiveChannels.isLive(channelSlot)) {
                liveGroupText(channelSlot, truncatedText, timestampSec, conversationKey)
            } else {
                null
            }
            // A live frame that could not be built (null) falls back to a plain channel frame
            // here. The failure check below still marks that send failed before anything is
            // written.
            val frame = live?.frame
                ?: framer.buildSendChannelTextMessage(
                    channelIndex = channelSlot,
                    text = truncatedText,
                    unixSeconds = timestampSec,
                )
            // The live scope takes priority; otherwise the scope comes from the conversation.
            val floodScope = live?.scope ?: applyFloodScope(conversationKey)
            val nowMs = currentTimeMs()
            // For example, node "n1", channel 2 and nowMs 5000 give "n1:ch2:out:5000".
            val messageId = "${nodeId}:ch${channelSlot}:out:${nowMs}"
            // Optimistic log entry so the UI reflects the send immediately.
            val message = Message(
                id = messageId,
                channelId = conversationKey,
                dmContactId = null,
                nodeId = nodeId,
                fromContactId = senderContactId ?: "",
                isOutgoing = true,
                body = text,
                replyToId = replyId,
                timestampMs = nowMs,
                isRead = true,
                sendState = SendState.SENDING,
                meshcoreScope = floodScope,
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
                    channelSlot, text, timestampSec, message.id,
                )
            }
            // Track the send so repeats of it heard on the mesh can be matched.
            registerPendingRepeat(channelSlot, truncatedText, timestampSec, message.id)
            // Record the first transmit attempt once the frame was written.
            if (sendMessageFrame(frame, message.id)) {
                // Only a successful write counts as attempt one, but retries are armed whether or
                // not the write succeeded.
                messageRepository.updateTxAttempts(message.id, 1)
            }

            // Arm the per-channel retry job for this send.
            armChannelRetries(message.id, channelSlot, conversationKey, truncatedText, timestampSec)
        }
    }

    /*
     * Schedules repeat sends of channel text messages for a MeshCore radio until the message leaves
     * the pending states or the policy's retries are used up. Each retry waits, then locks a shared
     * mutex to re-read the message from the repository, build a frame from either the live-channel
     * path or the framer, register the pending repeat, send it and record the attempt count. The retry
     * loop only starts if a coroutine scope has been set.
     */
    /**
     * A random value in 0..255 that is fixed for this instance and handed to the framer.
     */
    private val appStartTag = Random.nextInt(0, 256)
    /**
     * Re-sends a channel text message with growing back-off until it is no longer
     * pending (sending or sent) or the retries from the policy run out.
     */
    private fun armChannelRetries(
        messageId: String,
        channelIndex: Int,
        channelId: String,
        wireText: String,
        unixSeconds: Int,
    ) {
        val scope = protocolScope ?: return
        scope.launch {
            // If the policy lookup throws, retries use STANDARD; cancellation is rethrown so
            // cancelling the scope ends the loop.
            val policy = try {
                channelRetryPolicy()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MeshCoreDmRetryPolicy.STANDARD
            }
            // The first try is the original send, so channelRetries = 2 gives totalTries = 3 and
            // retry attempts 2 and 3.
            val totalTries = policy.channelRetries + 1
            // The first wait is 20 s and grows by the backoff factor, e.g. backoff 1.5 gives waits
            // of 20 s then 30 s.
            var delayMs = 20000.0
            for (attempt in 2..totalTries) {
                delay(delayMs.toLong())
                delayMs *= policy.backoff
                val keepGoing = stateMutex.withLock {
                    val message = messageRepository.getById(messageId) ?: return@withLock false
                    if (message.sendState != SendState.SENDING && message.sendState != SendState.SENT) {
                        return@withLock false
                    }
                    // Each retry gets a distinct timestamp so the radio does not drop it as a duplicate.
                    val retrySeconds = unixSeconds + attempt - 1
                    val live = if (LiveChannels.isLive(channelIndex)) {
                        liveGroupText(channelIndex, wireText, retrySeconds, channelId)
                    } else {
                        null
                    }
                    // A live channel that yields no frame stops all further retries.
                    if (live != null && live.frame == null) return@withLock false
                    val bytes = live?.frame ?: framer.buildSendChannelTextMessage(channelIndex, wireText, retrySeconds)
                    if (live == null) {
                        applyFloodScope(channelId)
                    }
                    registerPendingRepeat(channelIndex, wireText, retrySeconds, messageId, attempt)
                    pendingSends.addLast(PendingSend(messageId, PendingSend.Kind.CHANNEL))
                    if (!sendMessageFrame(bytes, messageId)) return@withLock false
                    messageRepository.updateTxAttempts(messageId, attempt)
                    debugLog.log(
                        nodeId,
                        myDeviceName,
                        DebugLogEntry.Direction.OUT,
                        "Channel message " + messageId.takeLast(20) +
                            ": no repeat heard, try " + attempt + " of " + (policy.channelRetries + 1),
                    )
                    true
                }
                // Stops at the first false, that is, when the message is gone or no longer
                // pending.
                if (!keepGoing) return@launch
            }
        }
    }

    /*
     * Keeps the node's channel state for MeshCore and handles "live" channels, whose group texts are
     * encrypted and decrypted here rather than on the device. loadLiveChannels fills the live set and
     * the two slot maps, channelIndexToId and channelSecretsByIndex. openLive and liveGroupText then
     * read those maps to decode heard packets and to build raw send frames. Both paths share liveSeen,
     * so a frame we send and later hear back is dropped as already seen. registerPendingRepeat only
     * works after the slot secret and the device name are known, because it rebuilds the exact payload
     * we sent.
     */
    /**
     * Program or overwrite a device channel slot via `CMD_SET_CHANNEL`.
     *
     * @param slotIndex Device channel-slot index to program.
     * @param name Channel name.
     * @param secret The channel secret to store in the slot.
     */
    suspend fun sendSetChannel(slotIndex: Int, name: String, secret: ByteArray): Boolean =
        withContext(Dispatchers.Default) { sendSetChannelBlock(slotIndex, secret, name) }
    /**
     * Clear a device channel slot.
     *
     * @param slotIndex Device channel-slot index to clear.
     */
    suspend fun sendDeleteChannel(slotIndex: Int): Boolean =
        withContext(Dispatchers.Default) { deleteChannelBlock(slotIndex) }
    /**
     * Rebuilds the group-text payload we sent from the slot secret, our name, the text and the
     * timestamp, then stores a PendingRepeat under its payload key. Without the secret or the name
     * the payload can't be rebuilt, so the send is only logged and not tracked.
     */
    private fun registerPendingRepeat(
        channelIndex: Int,
        text: String,
        unixSeconds: Int,
        messageId: String,
        attempt: Int = 1
    ) {
        val secret = channelSecretsByIndex[channelIndex]
        if (secret == null) {
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.EVENT,
                "Repeat-detect: SKIP (no secret for ch=$channelIndex; known=${channelSecretsByIndex.keys})"
            )
            return
        }
        if (myDeviceName.isEmpty()) {
            debugLog.log(
                nodeId,
                "",
                DebugLogEntry.Direction.EVENT,
                "Repeat-detect: SKIP (myDeviceName empty for ch=$channelIndex)"
            )
            return
        }

        // Repeat detection uses the recomputable group-text dedup hash, not payload
        // + the firmware-rewritten timestamp.
        val groupTextPayload =
            MeshCoreGroupCipher.buildGroupTextPayload(secret, myDeviceName, text, unixSeconds)
        // The packet hash is only written to the debug log; matching uses the payload key.
        val packetHash =
            MeshCoreGroupCipher.calculatePacketHash(5, groupTextPayload) // 5 = PAYLOAD_TYPE_GRP_TXT
        // If no payload key can be derived, the send goes untracked and nothing is logged.
        val payloadKey =
            MeshCoreGroupCipher.payloadKey(groupTextPayload) ?: return
        val now = currentTimeMs()
        // Expiring before inserting keeps entries in send-time order, which expirePendingRepeats
        // relies on to stop early.
        expirePendingRepeats(now)
        pendingChannelRepeats[PacketHashKey(payloadKey)] = PendingRepeat(messageId, now, attempt)
        evictIfNeeded(pendingChannelRepeats, 200)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.EVENT,
            "Repeat-detect: REGISTER ch=$channelIndex ts=$unixSeconds hash=${packetHash.toHex()} \"${
                text.take(
                    40
                )
            }\""
        )
    }

    /**
     * Rebuild the live channel set from [assignments]. Only assignments whose channel has a
     * 16-byte PSK become live channels.
     */
    suspend fun loadLiveChannels(assignments: List<ChannelAssignment>) {
        // The repository lookups run before taking the lock. Channels that are missing, have no
        // PSK, or have a PSK that is not 16 bytes are dropped here.
        val pairs = assignments.mapNotNull { assignment ->
            val channel = channelRepository.getById(assignment.channelId) ?: return@mapNotNull null
            val psk = channel.psk?.takeIf { it.size == 16 } ?: return@mapNotNull null
            LiveChannel(assignment.slotIndex, channel.name, psk) to channel.id
        }
        stateMutex.withLock {
            live.channels = pairs.map { it.first }
            // Only indices that LiveChannels::isLive accepts are cleared, so mappings for ordinary
            // device slots survive the rebuild.
            channelIndexToId.keys.removeAll(LiveChannels::isLive)
            channelSecretsByIndex.keys.removeAll(LiveChannels::isLive)
            pairs.forEach { (channel, id) ->
                channelIndexToId[channel.index] = id
                channelSecretsByIndex[channel.index] = channel.secret
            }
        }
    }

    /**
     * Try to read a heard packet as a live group text. Returns whether it was consumed.
     */
    private suspend fun openLive(event: MeshCorePacketParser.Event.HeardPacket): Boolean {
        // Direct-routed packets are never treated as live group text.
        if (live.channels.isEmpty() || event.isDirectRoute) return false
        val (channel, plain) = live.open(event.payload) ?: return false
        // A packet that opens but has no payload key still counts as consumed, yet no message is
        // delivered.
        val key = PacketHashKey(MeshCoreGroupCipher.payloadKey(event.payload) ?: return true)
        // Copies heard again via other repeaters, and echoes of our own live sends, are swallowed
        // here.
        if (liveSeen.containsKey(key)) return true
        liveSeen[key] = Unit
        evictIfNeeded(liveSeen, 512)
        if (plain.size < 5) return true
        // GRP_TXT plaintext: [uint32 timestamp][flags][sender ": " text]. Text type
        // (flags >> 2) 0 is plain text.
        if ((plain[4].toInt() and 0xFF) shr 2 != 0) return true
        // Little-endian uint32. For example, bytes 10 00 00 00 (hex) give 16. Values with the top
        // bit set come out negative because the result is an Int.
        val timestamp = (plain[0].toInt() and 0xFF) or
            ((plain[1].toInt() and 0xFF) shl 8) or
            ((plain[2].toInt() and 0xFF) shl 16) or
            ((plain[3].toInt() and 0xFF) shl 24)
        // The path holds hashSize bytes per hop: a 6-byte path with hashSize 2 gives 3 hops.
        val hops = if (event.hashSize > 0) event.path.size / event.hashSize else 0
        // Packs the path-length byte as (hashSize − 1, clamped to 0..2) in the top two bits and
        // hops in the low six. With hashSize 2 and 3 hops: (1 shl 6) or 3 = 67.
        handleIncomingChannelMessage(
            MeshCorePacketParser.channelMessage(
                channel.index,
                ((event.hashSize - 1).coerceIn(0, 2) shl 6) or hops,
                timestamp,
                plain.copyOfRange(5, plain.size).decodeToString(),
                event.snr
            )
        )
        return true
    }

    /**
     * Builds a raw group-text frame for a live channel. The flood scope comes from the
     * network channel of [conversationKey], if any.
     */
    private suspend fun liveGroupText(
        channelIndex: Int,
        wireText: String,
        unixSeconds: Int,
        conversationKey: String?
    ): LiveFrame {
        // The index must still be in the live set; loadLiveChannels may have replaced it.
        val channel = live.channels.find { it.index == channelIndex }
            ?: return liveGroupTextFail("This live channel is no longer set up on this node.")
        if (_firmwareVerCode.value < 13) return liveGroupTextFail(
            "Sending on a live channel needs MeshCore 1.16 or later on this node."
        )

        // The sender name is part of the encrypted payload.
        if (myDeviceName.isEmpty()) {
            return liveGroupTextFail("The node hasn't said its name yet.")
        }

        val payload =
            MeshCoreGroupCipher.buildGroupTextPayload(channel.secret, myDeviceName, wireText, unixSeconds)
        // The region of the conversation's network channel goes through effectiveScope. An empty
        // result, or one starting with "?" or "$", means no scope.
        val scope = conversationKey
            ?.let { networkChannelRepository.getById(it)?.meshcoreRegion }
            .let(::effectiveScope)
            ?.takeUnless { it.isEmpty() || it.startsWith("?") || it.startsWith("$") }
        // Transport codes are only computed for a scoped send, from the region key, payload type 5
        // and the payload.
        val transportCodes = scope?.let {
            MeshCoreRegionKey.transportCode(MeshCoreRegionKey.keyFor(it), 5, payload)
        }
        // If the path hash mode is still unknown, mode 0 is used.
        val frame = framer.buildSendRawPacket(live.rawGroupText(payload, transportCodes, _pathHashMode.value ?: 0))
        // Any frame longer than 176 bytes is rejected rather than sent.
        if (frame.size > 176) {
            return liveGroupTextFail("Too long for a live channel. Shorten the message.")
        }
        // Marking our own payload key here makes openLive treat the echo of this send as already
        // seen.
        MeshCoreGroupCipher.payloadKey(payload)
            ?.let {
                liveSeen[PacketHashKey(it)] = Unit
                evictIfNeeded(liveSeen, 512)
            }
        return LiveFrame(frame, null, scope ?: "")
    }

    private fun liveGroupTextFail(failure: String) = LiveFrame(null, failure, "")
    /**
     * Drops pending repeats older than 120 seconds. The scan stops at the first newer entry, since
     * entries are inserted in send-time order.
     */
    private fun expirePendingRepeats(nowMs: Long) {
        val cutoff = nowMs - 120_000L
        val iter = pendingChannelRepeats.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().value.sentAtMs < cutoff) iter.remove() else break // insertion-ordered
        }
    }

    /*
     * Detects when this node's own outgoing MeshCore messages are heard being forwarded by other
     * nodes, and marks them REPEATED along with the relay nodes seen. handleHeardPacket is the entry
     * point for heard packets. It sends payload type 2 to handleHeardDmRepeat and looks up type 5 in
     * pendingChannelRepeats. Both paths end in messageRepository.updateSendState. Relay lists are
     * grown through addFinalHopRelay or a direct-route hop lookup, so each hearing adds at most one
     * relay. cachedNetworkId is the only field marked volatile.
     */
    /**
     * Handles a heard packet: records its path and reception, then matches direct
     * messages (payload type 2) and channel messages (payload type 5) against
     * pending outgoing repeats and marks a matched message as repeated.
     */
    private suspend fun handleHeardPacket(event: MeshCorePacketParser.Event.HeardPacket) {
        // Path indexing and reception noting run for every heard packet, before any payload-type
        // filtering.
        indexIncomingHeardPath(event)
        noteHeardReception(event)
        if (event.payloadType == 2) {
            handleHeardDmRepeat(event)
            return
        }
        if (event.payloadType != 5) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Heard: type=0x${event.payloadType.toString(16)} hash=${event.packetHash.toHex()}" +
                    " (no outgoing-repeat match for this type)",
            )
            return
        }
        val nowMs = currentTimeMs()
        // Expiry runs before the lookup so that a stale entry cannot be matched.
        expirePendingRepeats(nowMs)
        // When payloadKey yields null there is no key, so the lookup is skipped and handling falls
        // through to openLive.
        val key = MeshCoreGroupCipher.payloadKey(event.payload)?.let { PacketHashKey(it) }
        val repeat = key?.let { pendingChannelRepeats[it] }
        if (repeat == null) {
            // A true result from openLive ends handling without logging a miss.
            if (openLive(event)) return
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Heard GRP_TXT hash=${event.packetHash.toHex()} pending=${pendingChannelRepeats.size} (no match)",
            )
            return
        }
        val message = messageRepository.getById(repeat.messageId)
        if (message == null) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Repeat-detect: HIT but message ${repeat.messageId} not found",
            )
            return
        }
        // DELIVERED is never downgraded to REPEATED by a late hearing.
        if (message.sendState == SendState.DELIVERED) return
        val relays = addFinalHopRelay(
            message.relays, event, currentTimeMs(),
            firstRepeatAttempts(message, repeat.attempt),
        )
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Repeat-detect: HIT hash=${event.packetHash.toHex()} hops=${event.path.toPathHopHexes(event.hashSize).size}" +
                " relays=${relays.size} \u2192 REPEATED \"${message.body.take(40)}\"",
        )
        // The pending entry is not removed here, so a later hearing of the same packet can still
        // add another final-hop relay.
        messageRepository.updateSendState(repeat.messageId, SendState.REPEATED, relays, nowMs, nowMs)
    }

    /** Appends the last hop of the heard path as a relay unless it is already listed. */
    private fun addFinalHopRelay(
        relays: List<RelayInfo>,
        event: MeshCorePacketParser.Event.HeardPacket,
        nowMs: Long,
        txAttempts: Int? = null,
    ): List<RelayInfo> {
        // Takes the last hop, so hops ["a1","b2"] give "b2". An empty path leaves the relays
        // unchanged.
        val lastHop = event.path.toPathHopHexes(event.hashSize).lastOrNull() ?: return relays
        // The comparison ignores case and the stored id is lowercased, so "B2" and "b2" count as
        // the same relay.
        if (relays.any { it.hexId.equals(lastHop, ignoreCase = true) }) return relays
        return relays + RelayInfo(
            hexId = lastHop.lowercase(),
            rssi = event.rssi,
            snr = event.snr,
            timestampMs = nowMs,
            txAttempts = txAttempts,
        )
    }

    private suspend fun handleHeardDmRepeat(event: MeshCorePacketParser.Event.HeardPacket) {
        // Bytes 0 and 1 are read as the destination and source hashes, so shorter payloads are
        // ignored.
        if (event.payload.size < 2) return
        val nowMs = currentTimeMs()
        // Entries sent more than 120 000 ms (two minutes) ago are dropped on every DM hearing.
        pendingDmRepeats.removeAll { nowMs - it.sentAtMs > 120_000L }
        val destHash = event.payload[0]
        val srcHash = event.payload[1]
        // Prefer an entry already bound to this packet hash, otherwise the newest
        // unbound entry whose destination and source hashes match the payload.
        val bound = pendingDmRepeats.lastOrNull { it.boundHash?.contentEquals(event.packetHash) == true }
        val repeat = bound
            ?: pendingDmRepeats.lastOrNull {
                it.boundHash == null && it.destHash == destHash && it.srcHash == srcHash
            }
            ?: return
        // Binding means later hearings of this same packet hash match this entry first, even when
        // another unbound entry has equal dest and src hashes.
        repeat.boundHash = event.packetHash
        val message = messageRepository.getById(repeat.messageId) ?: return
        if (message.sendState == SendState.DELIVERED) return
        val pathHops = event.path.toPathHopHexes(event.hashSize)
        val relays = message.relays.toMutableList()
        val retry = dmRetries[repeat.messageId]
        val txAttempts = firstRepeatAttempts(message, retry?.attempts ?: 0)
        // For a flood-routed hearing, the list becomes the stored relays plus the heard path's
        // final hop, if that hop is new.
        if (!event.isDirectRoute) {
            relays.clear()
            relays.addAll(addFinalHopRelay(message.relays, event, nowMs, txAttempts))
        } else {
            val outboundPath = message.dmContactId?.let { contactId ->
                cachedNetworkId?.let { networkId -> contactRepository.getPresence(contactId, networkId) }
            }?.outboundPath ?: emptyList()
            // The relay that forwarded to us sits just before the hops still left on the heard path.
            val relayHop = outboundPath.getOrNull(outboundPath.size - pathHops.size - 1)
            if (relayHop != null && relays.none { it.hexId.equals(relayHop, ignoreCase = true) }) {
                relays.add(
                    RelayInfo(
                        hexId = relayHop.lowercase(),
                        rssi = event.rssi,
                        snr = event.snr,
                        timestampMs = nowMs,
                        txAttempts = txAttempts,
                    )
                )
            }
        }
        // Masking with 0xff prints the hash bytes as 0..255 instead of signed values.
        val matchedBy = if (bound != null) {
            "bound"
        } else {
            "dest=${destHash.toInt() and 0xff} src=${srcHash.toInt() and 0xff}"
        }
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Repeat-detect: DM HIT hash=${event.packetHash.toHex()} ($matchedBy) hops=${pathHops.size}" +
                " \u2192 REPEATED \"${message.body.take(40)}\"",
        )
        messageRepository.updateSendState(repeat.messageId, SendState.REPEATED, relays, nowMs, nowMs)
    }

    /*
     * Records what the local node learns from received MeshCore packets: per-contact presence and
     * counters, relay signal readings, signal and hop samples, and neighbor edges taken from relay
     * paths. It also keeps a short-lived index of paths from heard packets, keyed by payload type plus
     * a discriminator from the payload. Two pieces of mutable state are shared across calls:
     * `cachedNetworkId` and `incomingHeardPathIndex`. Every per-network write depends on
     * `cachedNetworkId`. While it is null, receptions are only stashed as pending presence and given
     * last-seen updates.
     */
    private fun indexIncomingHeardPath(event: MeshCorePacketParser.Event.HeardPacket) {
        // Payload type 2 is keyed by its second payload byte, type 5 by the group payload key.
        val key = when (event.payloadType) {
            2 -> {
                // A type 2 payload shorter than two bytes has no discriminator byte, so the packet
                // is not indexed.
                if (event.payload.size < 2) return
                IncomingPathKey(event.payloadType, byteArrayOf(event.payload[1]))
            }
            5 -> {
                val groupKey = MeshCoreGroupCipher.payloadKey(event.payload) ?: return
                IncomingPathKey(event.payloadType, groupKey)
            }
            else -> return
        }
        val now = currentTimeMs()
        // Expiry runs before the insert, so stale entries do not count toward the size bound
        // below.
        expireIncomingHeardPaths(now)
        // Removing the key and then putting it back moves it to the tail. A plain put on an
        // existing key would keep its old position in the `LinkedHashMap`, which would break the
        // age ordering that expiry relies on.
        incomingHeardPathIndex.remove(key)
        incomingHeardPathIndex[key] = IncomingPathEntry(
            event.path,
            event.hashSize,
            now,
            event.rssi,
            event.snr,
            resolveHeardScope(event),
            receptionKey(event),
        )
        // Evicts from the head (oldest) until the size is back at the bound. For example, 201
        // entries lose exactly one.
        while (incomingHeardPathIndex.size > INCOMING_PATH_INDEX_MAX) {
            val iterator = incomingHeardPathIndex.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    private fun expireIncomingHeardPaths(nowMs: Long) {
        val cutoff = nowMs - INCOMING_PATH_MAX_AGE_MS
        val iterator = incomingHeardPathIndex.entries.iterator()
        // Stops at the first entry that is not stale, which is correct only because entries are
        // kept in `receivedAtMs` order. With now = 100000 the cutoff is 70000: an entry at 65000
        // is removed, and one at 80000 ends the loop.
        while (iterator.hasNext() && iterator.next().value.receivedAtMs < cutoff) {
            iterator.remove()
        }
    }

    /**
     * When a consumed path exists, the reception is direct only if that path lists no relay nodes.
     * Otherwise the hop count decoded from the raw path length byte must be zero.
     */
    private fun isDirectFromConsumed(consumed: ConsumedIncomingPath?, pathLenByte: Int): Boolean =
        if (consumed != null) {
            consumed.pathNodeIds.isEmpty()
        } else {
            meshCorePathHopCount(pathLenByte) == 0
        }
    private suspend fun recordReception(
        senderContactId: String,
        hops: Int?,
        rxSnr: Float?,
        rxRssi: Int?,
        isDirect: Boolean,
        timestampMs: Long = currentTimeMs(),
        lastHopHex: String? = null,
    ) {
        val now = currentTimeMs()
        // Timestamps more than five minutes ahead of the local clock are clamped to it.
        val observedAt = if (timestampMs > now + 300_000L) now else timestampMs
        val networkId = cachedNetworkId
        // SNR is attributed to the contact only on direct receptions. On relayed ones it is
        // recorded against the last relay below.
        val contactSnr = if (isDirect) rxSnr else null
        if (networkId == null) {
            // No network id yet: keep the presence so it can be applied later.
            stashPending(PendingPresence(senderContactId, null, hops, contactSnr, observedAt))
        }
        if (networkId != null) {
            // Uses the clamped time and the direct-only SNR.
            contactRepository.updateLastSeen(senderContactId, networkId, nodeId, observedAt, hops, contactSnr)
            if (isDirect) {
                contactRepository.incrementDirectCount(senderContactId, networkId)
                if (rxRssi != null) {
                    contactRepository.updateDirectRssi(senderContactId, networkId, rxRssi)
                }
            } else {
                contactRepository.incrementIndirectCount(senderContactId, networkId)
                // A blank or missing last-hop hex skips the relay signal record. Hex is lowercased
                // so that the same relay is stored under one key.
                val relayHex = lastHopHex?.lowercase()?.takeIf { it.isNotEmpty() }
                if (relayHex != null) {
                    relaySignalRepository.record(networkId, nodeId, relayHex, observedAt, rxRssi, rxSnr)
                }
            }
        }
        if (isDirect) {
            // The sample is stamped with the local receive time rather than `observedAt`. The
            // appended UUID keeps ids distinct for samples from the same sender in the same
            // millisecond.
            signalSampleRepository.insert(
                SignalSample(
                    "$senderContactId:$now:${generateUuid()}",
                    senderContactId,
                    now,
                    rxRssi,
                    rxSnr,
                    networkId,
                    nodeId,
                ),
            )
        }
        // Hop samples are written only when a hop count is known, stamped with the clamped
        // `observedAt`.
        if (hops != null) {
            hopSampleRepository.insert(
                HopSample(
                    "$senderContactId:$observedAt:${generateUuid()}",
                    senderContactId,
                    observedAt,
                    hops,
                    networkId,
                    nodeId,
                ),
            )
        }
    }

    private suspend fun recordMeshCorePathAdjacency(
        networkId: String?,
        pathNodeIds: List<String>,
        timestampMs: Long,
    ) {
        if (networkId == null) return
        // Ids are lowercased and blanks dropped, so hex prefixes that differ only in case compare
        // equal. For example, `[a1, A1, b2]` becomes `[a1, a1, b2]`.
        val hops = pathNodeIds.map { it.lowercase() }.filter { it.isNotEmpty() }
        if (hops.isEmpty()) return
        val edges = mutableListOf<NeighborEdgeObservation>()
        // Adjacent pairs become edges, and repeats are skipped. In the example above only
        // `a1`→`b2` is recorded.
        for (i in 0 until hops.size - 1) {
            if (hops[i] != hops[i + 1]) {
                edges.add(NeighborEdgeObservation(hops[i], hops[i + 1]))
            }
        }
        if (edges.isNotEmpty()) {
            contactRepository.recordNeighborEdges(networkId, edges, timestampMs)
        }
        // The last hop is confirmed as a neighbor only when its prefix resolves to a single relay.
        val relayIds = contactRepository.findMeshCoreRelayIdsByHexPrefix(hops.last())
        // Zero or several relays matching the prefix are treated as ambiguous, and no neighbor is
        // confirmed.
        if (relayIds.size != 1) return
        contactRepository.markNeighborConfirmed(relayIds[0], networkId)
    }

    /*
     * Tracks which MeshCore network this node is on and records contact presence against it, holding
     * presence in memory until a network is known. Radio paths heard for incoming packets are indexed
     * by payload type and a discriminator, so a later direct or channel message can claim its path,
     * signal and scope once within 30 seconds. onNetworkAssociated changes the network id and drains
     * pending presence under stateMutex, then writes to the repository after releasing it.
     */
    suspend fun onNetworkAssociated(networkId: String?) {
        // Pending presence is taken under the lock but written to the repository outside it.
        val toFlush = stateMutex.withLock {
            // Same id, including null to null, returns from the whole function with nothing
            // flushed.
            if (cachedNetworkId == networkId) return
            val wasUnassociated = cachedNetworkId == null
            cachedNetworkId = networkId
            // Only a change from no network to a network drains the backlog; switching between two
            // networks leaves pending entries in place.
            if (wasUnassociated && networkId != null) {
                pendingPresenceBackfill.values.toList().also { pendingPresenceBackfill.clear() }
            } else {
                emptyList()
            }
        }
        if (networkId == null || toFlush.isEmpty()) return
        flushBackfill(networkId, toFlush)
    }

    private suspend fun flushBackfill(networkId: String, entries: List<PendingPresence>) {
        // Entries that carry a full contact are upserted together with a presence built from their
        // stored outbound path; the rest only update last-seen below.
        val full = entries.mapNotNull { p -> p.contact?.let { c -> presenceForContact(c, p.outboundPath, p.outboundPathHashMode)?.let { c to it } } }
        if (full.isNotEmpty()) contactRepository.upsertAll(full)
        entries.filter { it.contact == null }.forEach { p ->
            contactRepository.updateLastSeen(p.contactId, networkId, nodeId, p.lastSeenMs, p.hops, p.snr)
        }
    }

    private fun stashPending(entry: PendingPresence) {
        val existing = pendingPresenceBackfill[entry.contactId]
        // A bare sighting arriving after a full entry keeps that contact and path, taking new hops
        // and snr only when present: existing hops 2 with new hops null stays 2. The timestamp
        // always takes the newer value.
        val merged = if (entry.contact == null && existing?.contact != null) {
            existing.copy(hops = entry.hops ?: existing.hops, snr = entry.snr ?: existing.snr, lastSeenMs = entry.lastSeenMs)
        } else {
            entry
        }
        pendingPresenceBackfill[entry.contactId] = merged
    }

    /**
     * Look up a contact id by sender hex ID, ignoring case.
     */
    private fun resolveSenderId(hex: String): String? {
        // Only matches if the map keys were stored lowercase.
        return hexToContactId[hex.lowercase()]
    }

    private fun presenceForContact(
        contact: Contact,
        outboundPath: List<String> = emptyList(),
        outboundPathHashMode: Int = 0
    ): ContactNetworkPresence? {
        // Returns null while no network is associated.
        val networkId = cachedNetworkId ?: return null
        return ContactNetworkPresence(
            contactId = contact.id,
            networkId = networkId,
            lastNodeId = nodeId,
            lastSeenMs = contact.lastSeenMs,
            outboundPath = outboundPath,
            outboundPathHashMode = outboundPathHashMode
        )
    }

    private fun consumeIncomingPathForDm(fromHexId: String): ConsumedIncomingPath? {
        // Direct messages are indexed by the first byte of the sender's hex ID.
        if (fromHexId.length < 2) return null
        // The first two hex digits become one signed byte, e.g. "a3…" gives 0xA3, stored as -93.
        val fb = fromHexId.substring(0, 2).toIntOrNull(16)?.toByte() ?: return null
        val key = IncomingPathKey(payloadType = 0x02, discriminator = byteArrayOf(fb))
        // Removal means each heard path is claimed at most once; a stale entry is still removed
        // even though it is then rejected.
        val entry = incomingHeardPathIndex.remove(key) ?: return null
        if (currentTimeMs() - entry.receivedAtMs > 30_000L) return null
        return ConsumedIncomingPath(
            pathNodeIds = entry.pathBytes.toPathHopHexes(entry.hashSize),
            rssi = entry.rssi,
            snr = entry.snr,
            scope = entry.scope,
            receptionKey = entry.receptionKey
        )
    }

    private fun consumeIncomingPathForChannel(
        channelIndex: Int,
        rawText: String,
        timestampSeconds: Int
    ): ConsumedIncomingPath? {
        if (rawText.isEmpty()) return null
        val secret = channelSecretsByIndex[channelIndex] ?: return null
        // The discriminator is recomputed by rebuilding the group-text payload from the channel
        // secret, text and timestamp; any failure yields null.
        val disc = runCatching {
            MeshCoreGroupCipher.payloadKey(
                MeshCoreGroupCipher.buildGroupTextPayloadFromText(secret, rawText, timestampSeconds)
            )
        }.getOrNull() ?: return null

        val key = IncomingPathKey(payloadType = 0x05, discriminator = disc)
        val entry = incomingHeardPathIndex.remove(key) ?: return null
        if (currentTimeMs() - entry.receivedAtMs > 30_000L) return null
        return ConsumedIncomingPath(
            pathNodeIds = entry.pathBytes.toPathHopHexes(entry.hashSize),
            rssi = entry.rssi,
            snr = entry.snr,
            scope = entry.scope,
            receptionKey = entry.receptionKey
        )
    }

    /**
     * Masking to 0..255 keeps negative bytes as two digits, e.g. -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

    /*
     * Sends a MeshCore direct message. It builds and clips the on-air text, frames it, stores a
     * SENDING row and emits it as an event. It then queues the send with its frame, tracks it for
     * repeat matching, indexes it for reactions and transmits it. All shared state here is read and
     * changed only under stateMutex.
     */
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
            // toHexId drops a leading "!" and lowercases, so "!A1B2" becomes "a1b2".
            val sent = Message(
                id = "$nodeId:dm:out:$nowMs",
                channelId = null,
                dmContactId = dmContactId,
                nodeId = nodeId,
                fromContactId = fromContactId,
                isOutgoing = true,
                body = text,
                replyToId = replyToId,
                timestampMs = nowMs,
                isRead = true,
                sendState = SendState.SENDING,
                meshcoreScope = scopeContactId,
                toHexId = toHexId.removePrefix("!").lowercase()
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
                        destHash = toPubkey[0],
                        srcHash = myPublicKey[0],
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
                        wireText = onAirBody,
                        unixSeconds = nowSec
                    )
                )
            }
        }
    }

    /*
     * Runs the resend loop for MeshCore direct messages. Each armed message gets a coroutine in the
     * protocol scope. The coroutine waits for the latest send result, works out a backoff delay and
     * shows the countdown on the retry board. After the delay it either marks the message failed or
     * rebuilds and resends the contact frame. The loops share pendingSends and dmRetries with the rest
     * of the class, and a loop keeps resending only while it is still the dmRetries entry for its
     * message id.
     */
    // Starts the retry loop for a direct message: it waits for the send result,
    // backs off, resends under the state lock, and stops once the message is
    // delivered, failed or given up on.
    private fun armDmRetries(retry: DmRetry) {
        val scope = protocolScope ?: return
        // Registering a new retry under an existing id replaces the old one. The old loop then
        // exits at its ownership check, and its finally block will not remove the new entry.
        dmRetries[retry.messageId] = retry
        retry.job = scope.launch {
            try {
                val policy = try {
                    dmRetryPolicy(retry.contactId)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that stopping the job is not turned into a
                    // fallback to the STANDARD policy.
                    if (e is CancellationException) throw e
                    MeshCoreDmRetryPolicy.STANDARD
                }
                val maxAttempts = policy.totalAttempts
                var latestAck = false
                while (true) {
                    // If no send result arrives within 10 s, the loop assumes a first wait of 15 s
                    // and keeps the previous ack flag.
                    val (firstWait, acked) = withTimeoutOrNull(10_000L) {
                        awaitRetrySent(retry)
                    } ?: (15_000L to latestAck)
                    latestAck = acked
                    // Twice the first wait, times the policy's backoff for every
                    // earlier try, kept between 10 s and 2 min.
                    var scaled = firstWait * 2.0
                    repeat(retry.attempts - 1) { scaled *= policy.backoff }
                    // Example: firstWait 5000 on attempt 3 with backoff 1.5 gives 10000 × 1.5 ×
                    // 1.5 = 22500 ms. A firstWait of 3000 on attempt 1 gives 6000, which is raised
                    // to 10000.
                    val wait = scaled.toLong().coerceIn(10_000L, 120_000L)
                    // Once the last try is used, the loop still waits the full delay before
                    // failing, so that try has time to be acknowledged.
                    val giveUp = retry.attempts >= maxAttempts
                    val at = currentTimeMs() + wait
                    retryBoard.set(
                        retry.messageId,
                        if (giveUp) {
                            DmRetryStatus(
                                attempts = retry.attempts,
                                maxAttempts = maxAttempts,
                                giveUpAtMs = at,
                                flooded = acked,
                            )
                        } else {
                            DmRetryStatus(
                                attempts = retry.attempts,
                                maxAttempts = maxAttempts,
                                nextAttemptAtMs = at,
                                flooded = acked,
                            )
                        },
                    )
                    delay(wait)
                    // The message is reread after the delay. If it is missing, delivered or
                    // failed, the loop ends without touching the board.
                    val msg = messageRepository.getById(retry.messageId)
                    if (msg == null ||
                        msg.sendState == SendState.DELIVERED ||
                        msg.sendState == SendState.FAILED
                    ) return@launch
                    if (giveUp) {
                        // This status has neither a next-retry time nor a give-up time, so the
                        // board no longer shows a countdown.
                        retryBoard.set(
                            retry.messageId,
                            DmRetryStatus(retry.attempts, maxAttempts),
                        )
                        messageRepository.updateSendState(
                            retry.messageId,
                            SendState.FAILED,
                            msg.relays,
                            null,
                            null,
                            "No acknowledgement",
                        )
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                            "DM ${retry.messageId.takeLast(20)}: no ACK after ${retry.attempts} tries"
                        )
                        return@launch
                    }
                    // Once the saved-route tries are used up without an
                    // acknowledgement, the path is dropped so the remaining
                    // tries flood.
                    if (retry.attempts == policy.pathAttempts && !acked) {
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                            "DM to ${retry.contactId}: saved route unconfirmed after " +
                                "${retry.attempts} tries, the rest flood"
                        )
                        try {
                            // A failed path reset is ignored, apart from cancellation, and the
                            // resend still goes ahead.
                            resetContactPath(retry.contactId)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                        }
                    }
                    stateMutex.withLock {
                        // A loop that was replaced or removed from dmRetries stops here instead of
                        // sending a duplicate.
                        if (dmRetries[retry.messageId] !== retry) return@launch
                        // The attempt is counted under the lock, and a fresh deferred is set so
                        // the next awaitRetrySent waits for this try's result and not an old one.
                        retry.attempts++
                        retry.sent = CompletableDeferred()
                        applyDmScope(retry.contactId)
                        // The retry count in the frame is the number of earlier tries, so the
                        // second try sends 1.
                        val bytes = framer.buildSendContactTextMessage(
                            retry.toPubkey,
                            retry.wireText,
                            retry.unixSeconds,
                            attempt = retry.attempts - 1,
                        )
                        // The pending send is queued before the frame goes out. It carries the
                        // built frame as DmRecovery so the message can be resent to the same
                        // contact.
                        pendingSends.addLast(
                            PendingSend(
                                retry.messageId,
                                PendingSend.Kind.CONTACT_DM,
                                dmRecovery = DmRecovery(retry.contactId, bytes),
                            )
                        )
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
                            "DM ${retry.messageId.takeLast(20)}: try ${retry.attempts} of $maxAttempts"
                        )
                        val success = sendMessageFrame(bytes, retry.messageId)
                        // If the frame could not be sent, the loop ends and the board keeps its
                        // last status.
                        if (!success) return@launch
                        // The attempt count is stored only after a send succeeded.
                        messageRepository.updateTxAttempts(retry.messageId, retry.attempts)
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled by something other than the user: don't leave the
                // board showing a retry in progress.
                if (!retry.stoppedByUser) {
                    val current = retryBoard.status.value[retry.messageId]
                    // Only a status still marked as retrying is cleared, so a final give-up status
                    // stays on the board.
                    if (current != null && current.isRetrying) {
                        retryBoard.clear(retry.messageId)
                    }
                }
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                    "DM retry stopped: ${e.message}"
                )
                // Any other error ends the loop with a log entry and removes the message from the
                // board.
                retryBoard.clear(retry.messageId)
            } finally {
                // NonCancellable lets the removal run even while the job is being cancelled. The
                // removal leaves a newer retry under the same id in place.
                withContext(NonCancellable) {
                    removeDmRetry(retry)
                }
            }
        }
    }

    /*
     * Sends commands to a MeshCore device and correlates them with the device's answers. Every command
     * that changes shared state runs under stateMutex. Identity commands queue a PendingSend holding a
     * CompletableDeferred, send the frame, then wait for that deferred outside the lock, with a
     * timeout. Adverts also emit an outgoing activity record on the event flow. Delivery-retry tasks
     * live in dmRetries until cancelRetries removes them and updates the shared retry board.
     */
    // ── Identity ──────────────────────────────────────────────────────────────

    /** Broadcast our identity to nearby nodes. */
    suspend fun broadcastAdvert(name: String, flood: Boolean = true) {
        // The advert event is emitted while the lock is still held. A full event buffer therefore
        // stalls other locked commands until collectors catch up.
        stateMutex.withLock {
            val frame = framer.buildSendSelfAdvert(flood)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            // Advert activity on the sending side.
            _events.emit(
                ProtocolEvent.ActivityReceived(
                    ActivityRecord(
                        id = "$nodeId:activity:ADVERT:${currentTimeMs()}:out",
                        nodeId = nodeId,
                        fromContactId = Contact.idFromPublicKey(myPublicKey),
                        packetType = ActivityType.ADVERT,
                        timestampMs = currentTimeMs(),
                        isOutgoing = true,
                        payloadJson = Json.encodeToString(
                            ActivityPayload.serializer(),
                            ActivityPayload.Advert(longName = myDeviceName)
                        )
                    )
                )
            )
        }
    }

    /**
     * Set the device/advert name and wait for the firmware's answer.
     */
    suspend fun setAdvertName(name: String): MeshCoreIdentityOutcome =
        awaitIdentityCommand(framer.buildSetAdvertName(name), PendingSend.Kind.CONTROL_IDENTITY, "SetAdvertName")
    /**
     * Import a 64-byte MeshCore private key. A key of any other length is rejected with
     * [MeshCoreErrorCode.ILLEGAL_ARGUMENT] without contacting the device. On success marks
     * private-key import as supported.
     */
    suspend fun importPrivateKey(privateKey: ByteArray): MeshCoreIdentityOutcome {
        // Checked before the lock is taken, so a rejected key neither queues a PendingSend nor
        // sends a frame.
        if (privateKey.size != 64) {
            return MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.ILLEGAL_ARGUMENT)
        }
        val outcome = awaitIdentityCommand(
            framer.buildImportPrivateKey(privateKey),
            PendingSend.Kind.CONTROL_IDENTITY,
            "ImportPrivateKey"
        )
        // Rejected and NoAnswer leave the flag unchanged.
        if (outcome is MeshCoreIdentityOutcome.Ok) _privateKeyImportSupported.value = true
        return outcome
    }

    /** Request the device's private key. */
    suspend fun exportPrivateKey(): MeshCoreIdentityOutcome =
        awaitIdentityCommand(
            framer.buildExportPrivateKey(),
            PendingSend.Kind.CONTROL_EXPORT_KEY,
            "ExportPrivateKey"
        )
    /**
     * Sends the app-start frame as a self-info request. Both Rejected and NoAnswer map to false.
     */
    suspend fun refreshSelfInfo(): Boolean {
        // Await the self-info round trip and report whether the device answered with success.
        val outcome = awaitIdentityCommand(
            framer.buildAppStart("Ramble"),
            PendingSend.Kind.CONTROL_SELF_INFO,
            "RefreshSelfInfo"
        )
        return outcome is MeshCoreIdentityOutcome.Ok
    }

    /**
     * Send an identity command and wait for the answer delivered through
     * [PendingSend.identityCompletion]. A transport error or a timeout yields
     * [MeshCoreIdentityOutcome.NoAnswer].
     */
    private suspend fun awaitIdentityCommand(
        frame: ByteArray,
        kind: PendingSend.Kind,
        label: String
    ): MeshCoreIdentityOutcome = withContext(Dispatchers.Default) {
        // Created before the lock so the same instance can be queued and later matched by
        // identity.
        val completion = CompletableDeferred<MeshCoreIdentityOutcome>()
        stateMutex.withLock {
            // The entry is queued before the frame goes out. This way an answer that arrives right
            // after the send already finds an entry waiting for it.
            pendingSends.addLast(PendingSend(null, kind, identityCompletion = completion))
            try {
                framer.send(frame)
            } catch (e: Exception) {
                // Removal matches by reference, so only this call's entry leaves the queue.
                // Cancellation is rethrown after this cleanup; any other failure becomes NoAnswer.
                pendingSends.removeAll { it.identityCompletion === completion }
                if (e is CancellationException) throw e
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label transport error: ${e.message}")
                return@withContext MeshCoreIdentityOutcome.NoAnswer
            }
        }
        // Waiting happens outside the lock so other commands can proceed meanwhile. The result is
        // null only when 15000 ms pass without completion.
        val result = withTimeoutOrNull(IDENTITY_COMMAND_TIMEOUT_MS) { awaitIdentityOutcome(completion) }
        if (result == null) {
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label timed out after ${IDENTITY_COMMAND_TIMEOUT_MS}ms")
            return@withContext MeshCoreIdentityOutcome.NoAnswer
        }
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label: $result")
        result
    }

    // ── Outbound-send helpers ──────────────────────────────────────────────────

    /** Stop any active delivery-retry task for the message and clear its retry status fields. */
    suspend fun cancelRetries(rowId: String) {
        // Remove the entry under the lock; cancel outside it.
        val entry = stateMutex.withLock { dmRetries.remove(rowId) } ?: return
        // Set on the entry just removed from the map, so any code still holding that entry can see
        // that the user stopped it.
        entry.stoppedByUser = true
        entry.job?.cancel()
        val existing = retryBoard.status.value[rowId]
        // Only rows that already have a status are touched. copy clears both countdown times and
        // keeps every other field.
        existing?.let { retryBoard.set(rowId, it.copy(nextAttemptAtMs = null, giveUpAtMs = null)) }
        // takeLast keeps the last 20 characters; a shorter id is logged whole.
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "DM ${rowId.takeLast(20)}: retries stopped by the user")
    }

    /*
     * Turns a user's reaction on a stored message into a MeshCore text frame and transmits it, either
     * to the message's group channel or to its direct-message contact. Both paths follow the same
     * order: build the wire text from the emoji, the original body and the target time, then build the
     * frame, persist the reaction, record it under its wire text, apply the routing scope and send it
     * as a control frame. Reactions that go out are therefore always stored first, and nothing is
     * stored when any lookup fails.
     */
    /**
     * Sends a reaction to a stored message, either on the message's group channel
     * or as a direct message to its contact. The reaction is persisted and
     * remembered before the frame goes out; nothing is sent if the target message,
     * its channel or the contact's public key is unknown.
     */
    suspend fun sendReaction(messageId: String, emoji: String, fromContactId: String) {
        stateMutex.withLock {
            val message = messageRepository.getById(messageId) ?: return@withLock
            // The node's own timestamp is preferred over the app timestamp, and both are truncated
            // to whole seconds; for example, 1_700_000_000_750 ms becomes 1_700_000_000.
            val targetUnixSeconds = (message.nodeTimestampMs?.let { it / 1000L }
                ?: (message.timestampMs / 1000L)).toInt()
            val nowSeconds = (currentTimeMs() / 1000L).toInt()

            if (message.channelId != null) {
                val channelId = ConversationKeys.channelIdOf(message.channelId!!)
                // Reverse lookup by value. If several indexes map to the same channel id, the
                // first one in iteration order is used. An unmapped channel ends the call
                // silently.
                val entry = channelIndexToId.entries.firstOrNull { it.value == channelId } ?: return@withLock
                val channelIndex = entry.key
                val wireText = MeshCoreReactionParser.buildChannelReactionText(emoji, message.body, targetUnixSeconds)

                var live: LiveFrame? = null
                // On a live channel the live frame replaces the plain channel frame. If it cannot
                // be built, the call logs the reason and returns before persisting, so no reaction
                // is stored without being sent.
                if (LiveChannels.isLive(channelIndex)) {
                    live = liveGroupText(channelIndex, wireText, nowSeconds, message.channelId)
                    if (live.frame == null) {
                        debugLog.log(
                            nodeId,
                            myDeviceName,
                            DebugLogEntry.Direction.EVENT,
                            "Live reaction not sent: ${live.failure}",
                        )
                        return@withLock
                    }
                }

                // A non-null live means its frame was already checked as non-null, so the plain
                // frame is built only for non-live channels.
                val frame = live?.frame ?: framer.buildSendChannelTextMessage(channelIndex, wireText, nowSeconds)
                persistReaction(messageId, fromContactId, emoji)
                rememberSentReaction(
                    sentChannelReactions,
                    { ChannelMessageKey(channelIndex, it) },
                    wireText,
                    emoji,
                    nowSeconds,
                    messageId,
                )
                // Live frames carry their own scope; plain channel sends need the flood scope applied.
                if (live == null) {
                    // The raw channelId is passed here, not the normalized id used for the index
                    // lookup.
                    applyFloodScope(message.channelId)
                }
                sendControlFrame(frame, PendingSend.Kind.CONTROL)
                return@withLock
            }

            // A message with neither a channel nor a DM contact produces no reaction.
            if (message.dmContactId == null) return@withLock
            val contact = contactRepository.getById(message.dmContactId) ?: return@withLock
            // Without a public key the contact cannot be addressed, so the reaction is dropped
            // before anything is persisted.
            val publicKey = contact.publicKey ?: return@withLock
            val wireText = MeshCoreReactionParser.buildDmReactionText(emoji, message.body, targetUnixSeconds)
            val frame = framer.buildSendContactTextMessage(publicKey, wireText, nowSeconds)
            persistReaction(messageId, fromContactId, emoji)
            // DM reactions are keyed by contact id rather than by channel index, so equal wire
            // text sent to different contacts gives separate entries.
            rememberSentReaction(
                sentDmReactions,
                { DmMessageKey(message.dmContactId, it) },
                wireText,
                emoji,
                nowSeconds,
                messageId,
            )
            // The DM routing scope is set just before sending, mirroring the flood scope on the
            // channel path.
            applyDmScope(message.dmContactId)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
        }
    }

    /*
     * Holds per-node MeshCore protocol state and turns stored contacts and settings into firmware
     * frames. Auto-add changes update a state flow first and roll it back if sending the control frame
     * fails, all under one mutex. Contact upsert frames take their outbound path from the contact's
     * presence on the cached network id, unless the caller passes an override. Direct-message recovery
     * re-pushes the recipient as a contact frame, queues a new pending entry with the same id and
     * completion, and then resends the stored message frame.
     */
    /** Sets the firmware auto-add mode ([CMD_SET_AUTOADD_CONFIG]); the previous value is restored
     *  if sending the control frame fails. */
    suspend fun setAutoAdd(config: MeshCoreAutoAdd) {
        // The read, optimistic write, send and rollback all run under stateMutex, so two
        // concurrent calls cannot restore each other's old value.
        stateMutex.withLock {
            val old = _autoAdd.value
            // optimistic local update, rolled back if the send fails
            _autoAdd.value = config
            try {
                sendControlFrame(
                    framer.buildSetAutoAddConfig(config), PendingSend.Kind.CONTROL
                )
            } catch (e: CancellationException) {
                _autoAdd.value = old
                throw e
            } catch (e: Exception) {
                _autoAdd.value = old
                throw e
            }
            // Logged only after the send returned without throwing.
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "AutoAdd: set bitmask=0x${config.bitmask.toString(16)} maxHops=${config.maxHops}"
            )
        }
    }

    /**
     * Only the favorite state reaches the firmware, as bit 1; every other contact gets 0.
     */
    private fun contactFlagsForFirmware(contact: Contact): Int = if (contact.isFavorite) 1 else 0
    /** Builds a CMD_UPDATE_CONTACT frame for [contact], or null if it has no public key.
     *  [outPathOverride], encoded with [hashModeOverride], replaces the contact's stored hex outbound
     *  path; an empty stored path is sent with out-path length 0xFF. */
    private suspend fun buildContactUpsertFrame(
        contact: Contact,
        flags: Int = contactFlagsForFirmware(contact),
        outPathOverride: ByteArray? = null,
        hashModeOverride: Int = 0
    ): ByteArray? {
        val pubKey = contact.publicKey ?: return null

        val presence = cachedNetworkId?.let { contactRepository.getPresence(contact.id, it) }
        // Repeaters go out as raw type 2; every other role goes out as 1.
        val rawContactType = if (contact.role == ContactRole.REPEATER) 2 else 1

        val outPath: ByteArray
        val outPathLen: Int
        if (outPathOverride != null) {
            outPath = outPathOverride
            // The hash mode sits in the top two bits and the entry count in the low six. For
            // example, mode 1 with 3 bytes gives (1 shl 6) or 3 = 0x43, and a count above 63
            // wraps.
            outPathLen = ((hashModeOverride and 0x03) shl 6) or (outPath.size and 0x3F)
        } else {
            val storedPath = presence?.outboundPath ?: emptyList()
            // Each stored entry is a hex string parsed to one byte, so "a7" becomes 0xA7.
            outPath = storedPath.map { it.toInt(16).toByte() }.toByteArray()
            outPathLen =
                if (storedPath.isEmpty()) 0xFF
                else {
                    // encode the stored path's entry count with the contact's path hash mode
                    val mode = (presence?.outboundPathHashMode ?: 0) and 0x03
                    ((mode and 0x03) shl 6) or (storedPath.size and 0x3F)
                }
        }

        // The timestamp is converted from milliseconds to seconds and kept to 32 bits. Coordinates
        // are scaled by 1e6 and truncated, so 51.5 becomes 51500000, and a missing position
        // becomes 0.
        return framer.buildUpdateContact(
            pubKey = pubKey,
            advType = rawContactType,
            flags = flags,
            outPathLenByte = outPathLen,
            outPath = outPath,
            advertisedName = contact.longName ?: contact.shortName ?: "",
            lastAdvertUnixSeconds = ((contact.lastSeenMs / 1000L) and 0xFFFFFFFFL).toInt(),
            latitudeMicroDeg = ((contact.position?.latitude ?: 0.0) * 1_000_000.0).toInt(),
            longitudeMicroDeg = ((contact.position?.longitude ?: 0.0) * 1_000_000.0).toInt()
        )
    }

    /** Recovers a direct send rejected because the node no longer knows its recipient: re-adds the
     *  recipient from the store and resends the stored frame under the original message id.
     *
     *  Returns true once the resend is queued. Returns false when the pending send has no recovery
     *  recipe or no message id, the recipient is gone from the store, or no contact frame can be
     *  built for it. */
    private suspend fun recoverDmToUnknownContact(pending: PendingSend): Boolean {
        val recovery = pending.dmRecovery ?: return false
        val messageId = pending.messageId ?: return false
        val contact = contactRepository.getById(recovery.contactId) ?: return false
        val frame = buildContactUpsertFrame(contact) ?: return false
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.OUT,
            "Contact ${contact.hexUserId} missing on node, adding and resending"
        )
        // Clear any earlier contact-add failure before pushing the contact.
        contactAddFailure = null
        // The contact is pushed before the message, so the node knows the recipient when the
        // resend arrives.
        sendControlFrame(frame, PendingSend.Kind.CONTACT_UPSERT)

        // same message id so the resend is tracked like the original send.
        pendingSends.addLast(PendingSend(messageId, pending.kind, pending.completion))
        // The stored frame is resent unchanged; only the queue entry is new.
        sendMessageFrame(recovery.frame, messageId)
        return true
    }

    /*
     * Sends contact-table changes to a node: adding a contact, setting its favorite flag and setting
     * its outbound path. Each change builds a contact upsert frame, sends it as a control frame and
     * logs the outgoing action. All three methods hold the same mutex, so their sends never
     * interleave. Each stops early without sending when the frame cannot be built.
     */
    /**
     * Push a contact to the node's contact table with a contact upsert control frame.
     *
     * Returns true if the command was sent, false if the frame could not be built.
     */
    suspend fun addContactToNode(contact: Contact): Boolean = stateMutex.withLock {
        // A null frame ends the call with false before anything is sent or logged.
        val frame = buildContactUpsertFrame(contact) ?: return false
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Add contact: ${contact.hexUserId} ${contact.longName ?: ""}",
        )
        true
    }

    // ── Favorite + Outbound Path ──────────────────────────────

    suspend fun setFavoriteOnNode(contactId: String, isFavorite: Boolean): Unit = stateMutex.withLock {
        // An unknown contact id returns quietly, with nothing sent.
        val contact = contactRepository.getById(contactId) ?: return
        // Favorite flag is 1, otherwise no flags
        val frame = buildContactUpsertFrame(contact, flags = if (isFavorite) 1 else 0) ?: return
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Favorite: contact=${contact.hexUserId} isFavorite=$isFavorite")
    }

    suspend fun setContactOutboundPath(contactId: String, pathBytes: ByteArray, hashMode: Int = 0): Unit = stateMutex.withLock {
        val contact = contactRepository.getById(contactId) ?: return
        // Paths over 64 bytes are dropped before any frame, repository write or send; exactly 64
        // is accepted.
        if (pathBytes.size > 64) return
        // Build upsert frame FIRST — only write DB + send if frame is valid
        val frame = buildContactUpsertFrame(contact, outPathOverride = pathBytes, hashModeOverride = hashMode) ?: return
        // Masking with 0xFF makes bytes unsigned, so byte -1 becomes "ff" and 10 becomes "0a".
        val hexPath = pathBytes.map { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
        val networkId = cachedNetworkId
        if (networkId != null) {
            contactRepository.updateOutboundPath(contactId, networkId, hexPath, hashMode)
        }
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Path: setOutbound contact=${contact.hexUserId} path=${pathBytes.toHex()}")
    }

    /*
     * Sends MeshCore control frames to remove a contact, reset a contact's route and start a trace,
     * and records matching activity entries and debug log lines. Every public call runs inside
     * stateMutex, so frame sends, repository updates and pending-trace bookkeeping from different
     * coroutines never interleave. A trace's tag is the key into pendingTraces, where its entry waits
     * for a TRACE_DATA event.
     */
    suspend fun removeContact(publicKey: ByteArray) {
        stateMutex.withLock {
            // The frame is sent before the log line, and only the first 12 hex characters of the
            // key are logged.
            sendControlFrame(framer.buildRemoveContact(publicKey), PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "RemoveContact: pubKey=${publicKey.toHex().take(12)}...",
            )
        }
    }

    suspend fun resetContactPath(contactId: String) {
        stateMutex.withLock {
            val contact = contactRepository.getById(contactId)
            // A missing contact or a null key returns early, so no frame is sent.
            val publicKey = contact?.publicKey ?: return
            val frame = framer.buildResetPath(publicKey)

            // Only record a path-reset activity when a stored outbound path is being cleared.
            val networkId = cachedNetworkId
            // This must be read before the path is cleared on the next step, or it would always be
            // false and no activity would be recorded.
            val hadPath = networkId != null &&
                contactRepository.getPresence(contactId, networkId)?.outboundPath?.isNotEmpty() == true

            // Stores an empty path with a length of 0 under the cached network.
            cachedNetworkId?.let { contactRepository.updateOutboundPath(contactId, it, emptyList(), 0) }

            if (hadPath) {
                val now = currentTimeMs()
                activityRepository.insert(
                    ActivityRecord(
                        id = "meshcore-path-reset:$nodeId:$contactId:$now",
                        nodeId = nodeId,
                        fromContactId = contactId,
                        packetType = ActivityType.TRACEROUTE,
                        timestampMs = now,
                        isOutgoing = true,
                    )
                )
            }

            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "Path: reset contact=${contact.hexUserId}",
            )
        }
    }

    suspend fun sendTraceVia(
        contactId: String,
        pathBytes: ByteArray,
        outLegLen: Int? = null,
        metaJson: String? = null,
        pathSz: Int = 0,
    ): String {
        stateMutex.withLock {
            // Tag mixes the clock with the path so concurrent traces get distinct keys.
            val tag = (currentTimeMs() and 0x7fffffffL).toInt() xor pathBytes.contentHashCode()
            val now = currentTimeMs()
            val traceId = "meshcore-trace:$contactId:$now"
            // Stale entries are swept out before the new one is added.
            sweepPendingTraces(now)
            pendingTraces[tag] = PendingTrace(traceId, contactId, now, outLegLen)
            activityRepository.insert(
                ActivityRecord(
                    id = traceId,
                    nodeId = nodeId,
                    fromContactId = contactId,
                    packetType = ActivityType.TRACEROUTE,
                    timestampMs = now,
                    roundTripMs = null,
                    payloadJson = metaJson,
                    isOutgoing = true,
                )
            )

            // Only the low two bits of pathSz are sent, so 6 becomes 2. An empty path is passed as
            // null.
            val frame = framer.buildSendTrace(tag, 0, pathSz and 3, if (pathBytes.isNotEmpty()) pathBytes else null)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "Trace: sent via=${pathBytes.toHex()} tag=${tag.toString(16)}",
            )
            // The returned id is the id of the activity record inserted above.
            return traceId
        }
    }

    /*
     * Runs flood-based return-path discovery for a mesh contact over a MeshCore radio link.
     * sendFloodDiscovery holds stateMutex while it checks the contact and path hash mode. It then
     * sends control frames and a ping through the framer, records a pending TRACEROUTE activity and
     * keeps a PendingDiscovery keyed by contact id. When a path comes back, completePendingDiscovery
     * finds that entry, writes the route and round-trip time onto the activity, and removes it. Both
     * methods share pendingDiscoveries, and entries older than 90 seconds are discarded.
     */
    // ===== Public API =====

    /**
     * Requests a routed return path for [contactId] with a flood ping.
     * Records a pending `TRACEROUTE` activity that [completePendingDiscovery] fills in
     * when the returned path arrives.
     *
     * @return this discovery's activity id, or null if discovery couldn't be sent
     *   (unknown contact, no full public key, or no path hash mode reported by the firmware).
     *
     *   On success this issues, in order:
     *     1. `RESET_PATH(pk)` so the ping floods rather than reusing the stored route.
     *     2. Clears the contact's stored outbound path (when the network id is known).
     *     3. `SET_PATH_HASH_MODE(2)` if the radio is in another mode.
     *     4. The flood ping text message.
     *     5. `SET_PATH_HASH_MODE` back to the previous mode.
     */
    suspend fun sendFloodDiscovery(contactId: String): String? = stateMutex.withLock {
        val contact = contactRepository.getById(contactId)
        val pk = contact?.publicKey
        val mode = _pathHashMode.value
        // A key shorter than 32 bytes is rejected, for example a 6-byte prefix.
        if (contact == null || pk == null || pk.size < 32 || mode == null) {
            val reason = when {
                contact == null -> "unknown contact $contactId"
                pk == null || pk.size < 32 -> "no full public key for ${contact.hexUserId} (overheard-only, not in the node's contact table)"
                else -> "firmware reports no path hash mode (needs v10+)"
            }
            debugLog.log(
                nodeId = nodeId, nodeShortName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Discovery: cannot send — $reason",
            )
            return null
        }

        val nowMs = currentTimeMs()
        // Drop discoveries older than 90 s.
        pendingDiscoveries.entries.removeAll { nowMs - it.value.sentAtMs > 90_000L }

        val restoreMode = mode
        // The log below prints floodMode + 1, so mode 2 is reported as "3-byte".
        val floodMode = 2

        // 1. RESET_PATH — clear the route so the ping floods, not reusing the cached route.
        sendControlFrame(framer.buildResetPath(pk), PendingSend.Kind.CONTROL)

        // 2. Clear the stored outbound path of the contact.
        cachedNetworkId?.let { networkId ->
            contactRepository.updateOutboundPath(contactId, networkId, emptyList(), 0)
        }

        // 3. SET_PATH_HASH_MODE — use mode 2 (3-byte hashes) for the discovery flood.
        if (floodMode != mode) {
            sendControlFrame(framer.buildSetPathHashMode(floodMode), PendingSend.Kind.CONTROL)
        }

        // 4. Flood ping.
        val activityId = "meshcore-flood-discovery:$contactId:$nowMs"
        // A repeat discovery for the same contact overwrites the earlier entry, and the earlier
        // activity is never completed here.
        pendingDiscoveries[contactId] = PendingDiscovery(activityId = activityId, sentAtMs = nowMs)
        activityRepository.insert(
            ActivityRecord(
                activityId,
                nodeId,
                null,
                contactId,
                ActivityType.TRACEROUTE,
                nowMs,
                null,
                null,
                isOutgoing = true,
            ),
        )
        // Track the ping as a contact message send.
        pendingSends.addLast(PendingSend(messageId = null, kind = PendingSend.Kind.CONTACT_DM))
        // Milliseconds are truncated to whole seconds, so 12,345,678 ms becomes 12,345.
        val pingTs = (nowMs / 1000L).toInt()
        val ping = framer.buildSendContactTextMessage(
            toPubkey = pk,
            text = "ping",
            unixSeconds = pingTs,
            attempt = 1,
        )
        // This frame goes straight to the framer because its tracking entry was already queued
        // above.
        framer.send(ping)

        // 5. Restore the previous path hash mode.
        if (floodMode != mode) {
            // The radio is switched back only when step 3 changed it, using the mode read at the
            // start under the lock.
            sendControlFrame(framer.buildSetPathHashMode(restoreMode), PendingSend.Kind.CONTROL)
        }

        debugLog.log(
            nodeId = nodeId, nodeShortName = myDeviceName,
            direction = DebugLogEntry.Direction.OUT,
            summary = "Discovery: flood ping contact=${contact.hexUserId} mode=${floodMode + 1}-byte (restore=$restoreMode)",
        )
        // This value is the result of withLock and therefore of the function.
        activityId
    }

    /**
     * Completes the pending discovery for [contact] with the returned [outboundPath]:
     * stores the path (comma-separated) and the round-trip time on the discovery's activity.
     * Does nothing if no discovery is pending or the path is empty; a discovery older
     * than 90 s is dropped.
     */
    private suspend fun completePendingDiscovery(contact: Contact, outboundPath: List<String>) {
        val pending = pendingDiscoveries[contact.id] ?: return
        val nowMs = currentTimeMs()
        // An expired entry is dropped even when a non-empty path arrives, so a late reply leaves
        // the activity pending.
        if (nowMs - pending.sentAtMs > 90_000L) {
            pendingDiscoveries.remove(contact.id)
            return
        }
        // An empty path leaves the entry in place, so a later non-empty path can still complete it
        // within the window.
        if (outboundPath.isEmpty()) return
        pendingDiscoveries.remove(contact.id)
        // A route of ["a1","b2"] is stored as "a1,b2". With the ping sent at 10,000 ms and the
        // path arriving at 11,500 ms, the round-trip time is 1,500 ms.
        activityRepository.updateTraceData(
            pending.activityId,
            outboundPath.joinToString(","),
            null,
            null,
            null,
            nowMs - pending.sentAtMs,
        )
        debugLog.log(
            nodeId = nodeId, nodeShortName = myDeviceName,
            direction = DebugLogEntry.Direction.IN,
            summary = "Discovery: PATH returned contact=${contact.hexUserId} route=${outboundPath.joinToString("→")} rtt=${nowMs - pending.sentAtMs}ms",
        )
    }

    /*
     * Sends MeshCore path discovery requests and matches the node's responses to them.
     * sendPathDiscovery runs under stateMutex. It checks the contact's key, drops any waiting regions
     * query, stores a single pending request, writes an outgoing traceroute activity row, and only
     * then sends the control frame. handlePathDiscoveryResponse checks each response against that one
     * pending slot by hex prefix and age. On a match it fills in the activity row and records the
     * inbound path. Only one discovery can wait at a time, so a new request overwrites the previous
     * one.
     */
    /**
     * Sends a path discovery request to a contact. Returns the id of the created
     * activity row, or null when the contact is unknown or has no full public key.
     */
    suspend fun sendPathDiscovery(contactId: String): String? = stateMutex.withLock {
        val contact = contactRepository.getById(contactId)
        val publicKey = contact?.publicKey
        // Keys shorter than 32 bytes are rejected here, before any state changes, so no activity
        // row or pending request is created.
        if (contact == null || publicKey == null || publicKey.size < 32) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Path discovery: cannot send — " + if (contact == null) {
                    "unknown contact $contactId"
                } else {
                    "no full public key for ${contact.hexUserId} (overheard-only, not in the node's contact table)"
                }
            )
            return@withLock null
        }
        val now = currentTimeMs()
        // A path discovery replaces any regions query still waiting for its answer.
        if (pendingRegionsQuery != null) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Path discovery: cancels pending regions query to ${pendingRegionsQuery?.repeaterHex}"
            )
            pendingRegionsQuery = null
        }
        applyDmScope(contactId)
        // Contact id plus send time, e.g. "meshcore-path-discovery:c1:5000", so repeated requests
        // to one contact get distinct rows.
        val activityId = "meshcore-path-discovery:$contactId:$now"
        // The hex is lowercased so it compares with the response prefix, which is lowercased too.
        pendingPathDiscovery = PendingPathDiscovery(
            contactId,
            contact.hexUserId.lowercase(Locale.ROOT),
            activityId,
            now
        )
        // The row is inserted before the frame is sent, so it already exists when updateTraceData
        // runs on the response.
        activityRepository.insert(
            ActivityRecord(
                id = activityId,
                nodeId = nodeId,
                fromContactId = contactId,
                packetType = ActivityType.TRACEROUTE,
                timestampMs = now,
                channelId = null,
                roundTripMs = null,
                isOutgoing = true
            )
        )
        sendControlFrame(framer.buildPathDiscoveryReq(publicKey), PendingSend.Kind.PATH_DISCOVERY)
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Path discovery: request contact=${contact.hexUserId}"
        )
        activityId
    }

    private suspend fun handlePathDiscoveryResponse(event: MeshCorePacketParser.Event.PathDiscoveryResponse) {
        val pending = pendingPathDiscovery
        val now = currentTimeMs()
        // Responses are matched against the pending request for up to 90 seconds.
        if (pending == null ||
            now - pending.sentAtMs > 90_000L ||
            !pending.contactHex.startsWith(event.hexPrefix.lowercase(Locale.ROOT))
        ) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Path discovery: response for ${event.hexPrefix} (no pending match)"
            )
            // Only a stale request is dropped. On a prefix mismatch, the fresh request keeps
            // waiting for its own response.
            if (pending != null && now - pending.sentAtMs > 90_000L) {
                pendingPathDiscovery = null
            }
            return
        }
        // Cleared before any writes, so a duplicate response finds nothing pending and is logged
        // as unmatched.
        pendingPathDiscovery = null
        val outPath = event.outPath.map { it.lowercase(Locale.ROOT) }
        val inPath = event.inPath.map { it.lowercase(Locale.ROOT) }
        // Hops are stored comma-joined and lowercase, and the round-trip time is now minus
        // sentAtMs.
        activityRepository.updateTraceData(
            pending.activityId,
            outPath.joinToString(","),
            inPath.joinToString(","),
            null,
            null,
            now - pending.sentAtMs
        )
        // An empty inbound path means a direct link, so there are no hops to record.
        if (inPath.isNotEmpty()) {
            cachedNetworkId?.let { networkId ->
                pathObservationRepository.record(
                    pending.contactId,
                    PathDirection.INBOUND,
                    TimestampedPath(inPath, now),
                    networkId
                )
            }
            recordMeshCorePathAdjacency(cachedNetworkId, inPath, now)
        }
        val outText = outPath.joinToString("→").ifEmpty { "direct" }
        val inText = inPath.joinToString("→").ifEmpty { "direct" }
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.IN,
            "Path discovery: contact=${pending.contactHex} out=$outText in=$inText rtt=${now - pending.sentAtMs}ms"
        )
    }

    /*
     * Drives MeshCore repeater discovery and region queries and turns their replies into
     * ProtocolEvents. Outgoing requests are built by the framer and sent under stateMutex. Replies
     * arrive through the two private handlers, which log them and emit events on _events. A regions
     * reply is accepted only while the single pendingRegionsQuery is still in flight. A discover reply
     * also updates the contact repository when a network id is cached.
     */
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
                names = parsed.names,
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
        // relayNodeHex keeps the prefix's original case, while the lookup above uses the
        // lowercased form.
        val emitted = ProtocolEvent.NetworkTestRepeat(
            requestId = ev.tag.toLong() and 0xFFFFFFFFL,
            errorCode = 0,
            relayNodeHex = ev.pubKeyHex.take(12),
            rssi = ev.localRssi,
            snr = ev.localSnr,
            hops = 0,
            remoteSnr = ev.remoteSnr,
        )
        _events.emit(emitted)
    }

    /*
     * Turns MeshCore trace results and route-change notices into stored activity and mesh-graph data.
     * handleTraceData takes the waiting trace out of pendingTraces by its tag, splits the path into an
     * outbound leg, a bridge hop and a return leg, and encodes each leg with encodeTraceLeg. It then
     * records neighbor edges and may confirm the last hop as a neighbor. handlePathUpdated runs only
     * in READY: it notes the contact's hex id with a time in pendingPathUpdates and asks the framer
     * for contacts. When that contact comes back, recordAnnouncedPathUpdate removes the note and
     * writes a TRACEROUTE record.
     */
    private suspend fun handleTraceData(event: MeshCorePacketParser.Event.TraceData) {
        // Use remove not get: the entry is consumed by its response.
        val pending = pendingTraces.remove(event.tag) ?: run {
            // A tag with no waiting trace is only logged, and nothing is stored.
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.IN, "Trace: data tag=${event.tag.toString(16)} (no pending match)")
            return
        }
        val snrBlob: String?
        val pathLen = event.pathHashes.size
        // A recorded out-leg length is used only if it is below pathLen; otherwise odd paths split
        // at the middle. With pathLen 5 and no length, outLen is 2: hops 0–1 go out, hop 2 is the
        // bridge and hops 3–4 come back. An even pathLen with no usable length leaves the path
        // unsplit.
        val outLen = pending.outLegLen?.takeIf { it < pathLen }
            ?: run {
                if (pathLen > 0 && pathLen % 2 == 1) {
                // Odd path without a usable out-leg length: the middle hash is taken as the bridge.
                    pathLen / 2
                } else {
                    null
                }
            }
        // Holds the encoded return-leg string, not a length.
        val backLen: String?
        val bridgeSnr: Float?
        if (outLen != null) {
            // Split into two legs at the bridge position.
            // The bridge node appears at index outLen; it gets its own column.
            snrBlob = encodeTraceLeg(
                event.pathHashes.subList(0, outLen),
                event.pathSnrs.subList(0, outLen),
            )
            // Return leg: the hops after the bridge.
            backLen = encodeTraceLeg(
                event.pathHashes.subList(outLen + 1, pathLen),
                event.pathSnrs.subList(outLen + 1, pathLen),
            )
            // getOrNull gives a null bridge SNR when no SNR exists at that index.
            bridgeSnr = event.pathSnrs.getOrNull(outLen)
        } else {
            // Without a bridge the whole path is stored as one leg, and the back and bridge
            // columns stay null.
            snrBlob = encodeTraceLeg(event.pathHashes, event.pathSnrs)
            backLen = null
            bridgeSnr = null
        }
        // The round trip runs from the trace's recorded send time to now.
        activityRepository.updateTraceData(
            id = pending.activityId,
            routeData = snrBlob,
            routeBackData = backLen,
            rxSnr = event.finalSnr,
            targetSnr = bridgeSnr,
            roundTripMs = currentTimeMs() - pending.sentAtMs,
        )

        // Feed each completed traceroute into the mesh-graph store as observed edges:
        // own node -> first hop, each pair of differing consecutive hops, last hop -> own node.
        // The edges are only recorded when the network id is known.
        val hops = event.pathHashes.map { it.lowercase() }
        // An empty myHexId makes this null, so only the hop-to-hop edges are built.
        val selfHex = myHexId.lowercase().takeIf { it.isNotEmpty() }
        val edges = buildList {
            if (hops.isNotEmpty() && selfHex != null) {
                add(NeighborEdgeObservation(selfHex, hops.first(), event.pathSnrs.firstOrNull()))
            }
            // Equal neighbors are skipped, and each edge takes the SNR at the later hop's index.
            // For hops [a, a, b], the edges are self→a, a→b and b→self.
            for (i in 1 until hops.size) {
                if (hops[i - 1] != hops[i]) add(NeighborEdgeObservation(hops[i - 1], hops[i], event.pathSnrs.getOrNull(i)))
            }
            if (hops.isNotEmpty() && selfHex != null) {
                add(NeighborEdgeObservation(hops.last(), selfHex, event.finalSnr))
            }
        }
        if (edges.isNotEmpty()) {
            cachedNetworkId?.let { contactRepository.recordNeighborEdges(it, edges, currentTimeMs()) }
        }

        // If exactly one MeshCore relay matches the last hop's hex prefix, mark it as a
        // confirmed neighbor.
        val networkId = cachedNetworkId
        // The last hop is treated as the node that delivered the trace back.
        val sourcePrefix = hops.lastOrNull()
        if (networkId != null && sourcePrefix != null) {
            val matches = contactRepository.findMeshCoreRelayIdsByHexPrefix(sourcePrefix)
            // No match or several matches count as ambiguous, and nothing is confirmed.
            if (matches.size == 1) {
                contactRepository.markNeighborConfirmed(matches.single(), networkId)
            }
        }

        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Trace: data tag=${event.tag.toString(16)} hops=$pathLen finalSnr=${event.finalSnr}",
        )
    }

    /**
     * Encode a list of path hashes and their matching SNR floats as comma-separated
     * "hash:snr" entries (the SNR part only where one exists), or null for an empty leg.
     */
    private fun encodeTraceLeg(hashes: List<String>, snrs: List<Float>): String? {
        // An empty leg yields null, which lets callers store no blob.
        if (hashes.isEmpty()) return null
        return buildString {
            hashes.forEachIndexed { i, hash ->
                if (i > 0) append(",")
                append(hash)
                snrs.getOrNull(i)?.let { snr ->
                    append(":")
                    // toInt truncates toward zero, so -10.9 dB gives -43.6, which becomes -43.
                    append((snr * 4).toInt())  // quarter-dB units: -10.8 dB → -43
                }
            }
        }
    }

    /**
     * MeshCore reported that the route to [event.hexId] changed.
     * Remember the update and re-fetch the contacts so we pick up the new path.
     */
    private suspend fun handlePathUpdated(event: MeshCorePacketParser.Event.PathUpdated) {
        if (phase != Phase.READY) return
        val now = currentTimeMs()
        // Prune stale entries from prior cycles, then record this one.
        pendingPathUpdates.entries.removeAll { now - it.value > 120_000L }
        pendingPathUpdates[event.hexId.lowercase()] = now
        // evictIfNeeded is called with a limit of 32 on the map.
        evictIfNeeded(pendingPathUpdates, 32)
        // Example: now = 1,000,000 ms gives 1000 − 300 = 700 seconds.
        val sinceEpoch = (now / 1000 - 300).toInt()  // 5-min overlap to avoid missing contacts
        framer.send(framer.buildGetContacts(sinceEpoch))
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Path: updated contact=${event.hexId} \u2192 re-fetching contacts",
        )
    }

    /**
     * Check whether a PATH_UPDATED preceded this contact and, if so, record its outbound
     * route as a TRACEROUTE activity record.
     */
    private suspend fun recordAnnouncedPathUpdate(contact: Contact, outboundPath: List<String>) {
        val hexId = contact.hexUserId.lowercase()
        // remove consumes the note, so only the first contact fetch after an update can record it.
        // A contact with no note returns here.
        val updatedAt = pendingPathUpdates.remove(hexId) ?: return

        // The note is already consumed, so an empty path drops this update for good.
        if (outboundPath.isEmpty()) return

        // A contact with a discovery pending for at most 90 s is treated as a new discovery,
        // not as a path update.
        val now = currentTimeMs()
        val pendingDiscovery = pendingDiscoveries[contact.id]
        // A discovery sent 60 s ago suppresses the record; one sent 100 s ago does not.
        val isPendingNewDiscovery = pendingDiscovery != null &&
            (now - pendingDiscovery.sentAtMs) <= 90_000L
        if (isPendingNewDiscovery) return

        // The id includes updatedAt, so separate updates for one contact give distinct records.
        val traceId = "meshcore-path-update:$nodeId:${contact.id}:$updatedAt"
        val record = ActivityRecord(
            id = traceId,
            nodeId = nodeId,
            fromContactId = contact.id,
            packetType = ActivityType.TRACEROUTE,
            timestampMs = updatedAt,
            routeData = outboundPath.joinToString(","),
            isOutgoing = true,
        )

        activityRepository.insert(record)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Path: discovered contact=${contact.hexUserId} route=${outboundPath.joinToString("→")}",
        )
    }

    /*
     * Sends radio settings to a MeshCore device as control frames built by the framer, and logs each
     * outgoing command. It also keeps maps of pending traces and pending deliveries, which the sweep
     * methods prune by age and by size. Both apply methods hold stateMutex while they work, so the
     * parameter frame and tx power frame from one call never interleave with frames from another call.
     */
    /**
     * Each requireNotNull throws IllegalArgumentException before the lock is taken, so a network
     * with a missing field sends no frames at all. A null txPower sends only the parameter frame.
     */
    suspend fun applyRadio(network: Network, currentCodingRate: Int, txPower: Int?) {
        val freq = requireNotNull(network.frequency) { "MeshCore network requires a frequency" }
        val bw = requireNotNull(network.bandwidth) { "MeshCore network requires a bandwidth" }
        val sf = requireNotNull(network.spreadFactor) { "MeshCore network requires a spread factor" }
        stateMutex.withLock {
            sendControlFrame(framer.buildSetRadioParams(freq, bw, sf, currentCodingRate), PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "SetRadioParams freq=${freq}Hz bw=${bw}Hz sf=$sf cr=$currentCodingRate",
            )
            if (txPower != null) {
                sendControlFrame(framer.buildSetRadioTxPower(txPower), PendingSend.Kind.CONTROL)
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT, "SetRadioTxPower ${txPower}dBm")
            }
        }
    }

    /**
     * Works like applyRadio but takes explicit values and always sends the tx power frame after
     * the parameter frame.
     */
    suspend fun applyRadioOverrides(
        currentBwHz: Int,
        currentSf: Int,
        currentFreqHz: Long,
        codingRate: Int,
        txPower: Int,
    ) {
        stateMutex.withLock {
            sendControlFrame(
                framer.buildSetRadioParams(currentFreqHz, currentBwHz, currentSf, codingRate),
                PendingSend.Kind.CONTROL,
            )
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "SetRadioParams freq=${currentFreqHz}Hz bw=${currentBwHz}Hz sf=$currentSf cr=$codingRate",
            )
            sendControlFrame(framer.buildSetRadioTxPower(txPower), PendingSend.Kind.CONTROL)
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT, "SetRadioTxPower ${txPower}dBm")
        }
    }

    /**
     * Only advType values 1 and 2 have names; every other value, including 0 and negatives, maps
     * to UNKNOWN.
     */
    private fun meshCoreRoleName(advType: Int): String = when (advType) {
        1 -> "COMPANION"
        2 -> "REPEATER"
        else -> "UNKNOWN"
    }

    /** Drops traces older than 90 seconds. */
    private fun sweepPendingTraces(now: Long) {
        // Uses a strict comparison: a trace sent at 10_000 is kept when now is 100_000 and removed
        // when now is 100_001.
        pendingTraces.entries.removeAll { (_, trace) -> now - trace.sentAtMs > 90_000L }
    }

    /** Drops deliveries older than 5 minutes, then caps the map at 200 entries, oldest first. */
    private fun sweepPendingDeliveries() {
        val now = currentTimeMs()
        // Age pruning runs first, so the size cap below counts only entries that are still fresh.
        pendingDeliveries.entries.removeAll { (_, value) -> now - value.second > 300_000L }
        // Removes the first key of the linked map, which is the earliest inserted, until 200
        // entries remain; for example, 205 fresh entries lose their 5 oldest.
        while (pendingDeliveries.size > 200) {
            val oldest = pendingDeliveries.keys.firstOrNull() ?: break
            pendingDeliveries.remove(oldest) ?: break
        }
    }

    /** Treats the Int as an unsigned seconds value and converts it to milliseconds. */
    private fun Int.unsignedToLongMs(): Long = (this.toLong() and 0xFFFFFFFFL) * 1000L
    private data class ChannelMessageKey(val channelIndex: Int, val messageHash: String)
    private data class ConsumedIncomingPath(
        val pathNodeIds: List<String>,
        val rssi: Int?,
        val snr: Float?,
        val scope: String,
        val receptionKey: PacketHashKey?,
    )

    /*
     * Holds plain value types with no logic of their own, apart from IncomingPathKey's equality.
     * IncomingPathKey compares its discriminator bytes by content, so it can serve as a hash-map key.
     * Data classes here compare all their fields. DmRetry and DmRecovery are ordinary classes, so two
     * instances are equal only if they are the same object.
     */
    /**
     * Both fields are strings, so the generated equality compares by value.
     */
    private data class DmMessageKey(val dmContactId: String, val messageHash: String)
    private data class PendingDmReaction(
        val parsed: MeshCoreReactionParser.ParsedDmReaction,
        val fromContactId: String,
        val receivedAtMs: Long,
    )

    // A channel reaction waiting to be handled.
    private data class PendingChannelReaction(
        val parsed: MeshCoreReactionParser.ParsedChannelReaction,
        val fromContactId: String,
        val receivedAtMs: Long,
    )

    // State of a direct message being retried.
    internal class DmRetry(
        val messageId: String,
        val contactId: String,
        val toPubkey: ByteArray,
        val wireText: String,
        val unixSeconds: Int,
    ) {
        /**
         * Starts at 1, so the first send already counts as an attempt.
         */
        var attempts = 1
        var job: Job? = null
        var stoppedByUser = false
        /**
         * This is a var because a CompletableDeferred completes only once. Waiting on a later send
         * needs a new instance assigned here.
         */
        var sent = CompletableDeferred<Pair<Long, Boolean>>()
    }

    // A sent DM that can be recovered: the contact it went to and its frame.
    internal class DmRecovery(
        val contactId: String,
        val frame: ByteArray,
    )

    // One received path record.
    private data class IncomingPathEntry(
        val pathBytes: ByteArray,
        val hashSize: Int,
        val receivedAtMs: Long,
        val rssi: Int?,
        val snr: Float?,
        val scope: String,
        val receptionKey: PacketHashKey?,
    )

    // A frame together with an optional failure text.
    private class LiveFrame(
        val frame: ByteArray?,
        val failure: String?,
        val scope: String,
    )

    // A discovery activity awaiting its responses.
    private data class PendingDiscovery(
        val activityId: String,
        val sentAtMs: Long,
    )

    // A path-discovery activity awaiting its entries, bucketed by the contact's hex key.
    private data class PendingPathDiscovery(
        val contactId: String,
        val contactHex: String,
        val activityId: String,
        val sentAtMs: Long,
    )

    /*
     * Declares the private record types that MeshCoreProtocol keeps for work in flight with a device.
     * These cover frames awaiting replies, presence, region queries, traces, reactions and path
     * receptions, plus a startup phase enum. All are nested and private, so only the enclosing class
     * builds or reads them.
     */
    /**
     * Contact, hops and snr may be absent, while the outbound path defaults to empty with hash
     * mode zero.
     */
    private data class PendingPresence(
        val contactId: String,
        val contact: Contact?,
        val hops: Int?,
        val snr: Float?,
        val lastSeenMs: Long,
        val outboundPath: List<String> = emptyList(),
        val outboundPathHashMode: Int = 0,
    )

    private data class PendingRegionsQuery(
        val repeaterHex: String,
        val sentAtMs: Long,
        val tag: Int? = null,
    )

    // A frame sent to the device that is still waiting for its reply.
    internal data class PendingSend(
        val messageId: String?,
        val kind: Kind,
        val completion: CompletableDeferred<Boolean>? = null,
        val identityCompletion: CompletableDeferred<MeshCoreIdentityOutcome>? = null,
        val dmRecovery: DmRecovery? = null,
    ) {
        enum class Kind {
            CONTACT_DM,
            CHANNEL,
            CONTROL,
            CONTACT_UPSERT,
            CONTROL_DEFAULT_SCOPE,
            CONTROL_AUTO_ADD,
            ANON_REQ,
            PATH_DISCOVERY,
            CONTROL_IDENTITY,
            CONTROL_EXPORT_KEY,
            CONTROL_SELF_INFO,
        }
    }

    private data class PendingTrace(
        val activityId: String,
        val toContactId: String,
        val sentAtMs: Long,
        val outLegLen: Int? = null,
    )

    private data class SentReaction(
        val targetMessageId: String,
        val emoji: String,
    )

    private companion object {
        // App name sent to the radio in APP_START.
        const val APP_START_NAME = "Ramble"

        // All durations here are in milliseconds: 15_000 is 15 seconds.
        const val IDENTITY_ACK_TIMEOUT_MS = 15_000L
        const val DM_DEFAULT_ACK_ESTIMATE_MS = 15_000L
        // The minimum and maximum bound a DM ack wait range of 10,000 to 120,000 ms, that is 10
        // seconds to two minutes.
        const val DM_MIN_ACK_WAIT_MS = 10_000L
        const val DM_MAX_ACK_WAIT_MS = 120_000L
        const val DM_SENT_REPLY_WAIT_MS = 10_000L
        const val DM_NO_ACK = "No acknowledgement"
        const val SET_CHANNEL_ACK_TIMEOUT_MS = 10_000L
        // 20_000 ms is 20 seconds, and 120_000 ms below is two minutes.
        const val CHANNEL_RETRY_WAIT_MS = 20_000L
        const val HEARD_REPEAT_WINDOW_MS = 120_000L
        // 30_000 ms is 30 seconds; RECEPTION_FLUSH_MS is 1.5 seconds.
        const val INCOMING_PATH_WINDOW_MS = 30_000L
        const val RECEPTION_FLUSH_MS = 1_500L

        const val DISCOVER_FILTER_REPEATER = 4
        const val PAYLOAD_TYPE_TXT_MSG = 2

        // Size caps: 200 deliveries, 100 reactions, 200 channel repeats, 32 path updates.
        const val MAX_PENDING_DELIVERIES = 200
        const val MAX_PENDING_REACTIONS = 100
        const val MAX_PENDING_CHANNEL_REPEATS = 200
        const val MAX_PENDING_PATH_UPDATES = 32

        // 5 * 60_000 is 300,000 ms, five minutes. The other TTLs run from 60 to 120 seconds.
        const val PENDING_DELIVERY_TTL_MS = 5 * 60_000L
        const val PENDING_DISCOVERY_TTL_MS = 90_000L
        const val PENDING_PATH_UPDATE_TTL_MS = 120_000L
        const val PENDING_REGIONS_TTL_MS = 60_000L
        const val PENDING_TRACE_TTL_MS = 90_000L

        const val QUOTE_REPLY_LOOKBACK = 50
        // 5 * 60 * 1000 is also 300,000 ms, five minutes.
        const val MAX_CLOCK_SKEW_MS = 5 * 60 * 1000L
        const val MAX_CONTACT_NAME_INDEX = 500
        const val MAX_MESSAGE_INDEX_ENTRIES = 200
        const val MAX_INCOMING_PATH_INDEX_ENTRIES = 200
        // Upper bound on liveSeen entries.
        private const val MAX_LIVE_SEEN = 512
        /** Incoming heard paths past this age are dropped before matching. */
        private const val INCOMING_PATH_MAX_AGE_MS = 30_000L

        /** Hard bound on the incoming-path index even if expiry were ever skipped. */
        private const val INCOMING_PATH_INDEX_MAX = 200
        /**
         * Counted from after the frame has been sent, since the timeout starts only once the lock
         * is released.
         */
        const val IDENTITY_COMMAND_TIMEOUT_MS = 15_000L
    }
}
