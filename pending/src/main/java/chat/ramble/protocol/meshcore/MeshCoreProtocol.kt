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

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.PathReception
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
import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * nodeId, messageRepository and debugLog are internal, so other code in the module can reach them;
 * the rest stay private. isForeground is a plain function, but the three policy lambdas suspend,
 * so they can only be called from a coroutine.
 */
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
    private val dmRetryPolicy: suspend (String) -> MeshCoreDmRetryPolicy?,
    // Retry policy for channel messages.
    private val channelRetryPolicy: suspend () -> MeshCoreDmRetryPolicy?,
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
    private var cachedScopeCandidates: Pair<Pair<List<String>, String>, List<Pair<String, ByteArray>>>? = null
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
    private val heardReceptions = LinkedHashMap<PacketHashKey, List<PathReception>>()

    // Stored message id per received packet.
    private val receivedMessageByKey = LinkedHashMap<PacketHashKey, String>()

    // A stored inbound message: its own_path plus the receptions known for it.
    // `flush` is the pending flush job, if any.
    private class StoredReceptions(val ownPath: List<String>, val known: List<PathReception>) {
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
    private val pendingChannelReactions = LinkedHashMap<ChannelMessageKey, List<PendingChannelReaction>>()
    private val pendingDmReactions = LinkedHashMap<DmMessageKey, List<PendingDmReaction>>()
    private val sentChannelReactions = LinkedHashMap<ChannelMessageKey, SentReaction>()
    private val sentDmReactions = LinkedHashMap<DmMessageKey, SentReaction>()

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
    }

}
