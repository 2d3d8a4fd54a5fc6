/*
 * Holds the state and actions behind one contact's detail screen. Read-only StateFlows and values
 * have private setters, so only this class assigns them. The actions share contactId, the
 * repositories and nodeManager. These are lateinit, so they must be assigned before any action
 * runs; an earlier read throws UninitializedPropertyAccessException. Device actions first resolve
 * the preferred route, then look up a protocol by the route's second element and use its meshcore
 * member, ending silently when any step yields null.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.packetHistoryStartMs
import chat.ramble.domain.relay.RelayCountBubble
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.aprs.DigipeaterRole
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ContactDetailViewModel : BaseViewModel() {

    /**
     * The flow is built only on the first read of digipeaterRole, and that read uses contactId, so
     * contactId must already be assigned. The flow starts at OFF and stays there if no SDK
     * instance exists yet. Because lazy runs once, the listener is registered only once per view
     * model.
     */
    private val digipeaterRoleDelegate = lazy {
        MutableStateFlow(DigipeaterRole.OFF).also { flow ->
            RambleSdk.getInstance()?.let { sdk ->
                flow.value = sdk.getDigipeaterRole(contactId)
            }
            RambleSdk.registerDigipeaterRoleListener {
                // Each callback re-reads the role for this contact and falls back to OFF if the
                // SDK instance is gone by then.
                flow.value = RambleSdk.getInstance()?.getDigipeaterRole(contactId) ?: DigipeaterRole.OFF
            }
        }
    }
    val digipeaterRole: StateFlow<DigipeaterRole> by digipeaterRoleDelegate

    /**
     * When this is set, the path, mute, retry-policy and reset actions return before doing
     * anything; savePins does not check it.
     */
    private var unknownRepeater: UnknownRepeaterRef? = null

    val isUnknownRepeater: Boolean get() = unknownRepeater != null

    private lateinit var contactId: String
    private lateinit var messageRepository: MessageRepository
    private lateinit var contactRepository: ContactRepository

    private lateinit var nodeManager: NodeManager
    /**
     * These two repositories are optional. When they are null, savePins, setDmRetryPolicy and the
     * APRS branch of resetOutboundPath return without effect.
     */
    private var appStateRepository: AppStateRepository? = null
    private var contactPinRepository: ContactPinRepository? = null
    lateinit var contact: StateFlow<Contact?>
        private set

    lateinit var contacts: StateFlow<List<Contact>>
        private set

    /** The contact that supersedes this one, or null. */
    lateinit var supersededBy: StateFlow<Contact?>
        private set

    /** Every network this contact was seen on. */
    lateinit var presences: StateFlow<List<ContactNetworkPresence>>
        private set

    lateinit var restrictToContactIds: StateFlow<Set<String>>
        private set

    /** Presence id to a label for the network it was heard on. */
    lateinit var networkLabelsByPresenceId: StateFlow<Map<String, String>>
        private set

    /**
     * The second element of the pair is the key passed to nodeManager.getProtocol; the first
     * element is not read by the actions here.
     */
    private lateinit var preferredRouteSource: Flow<Pair<String, String>>
    private lateinit var preferredRoute: StateFlow<Pair<String, String>?>

    // Uses the current route if known, otherwise waits up to 3 s for the source to emit one.
    private suspend fun resolvePreferredRoute(): Pair<String, String>? =
        preferredRoute.value ?: withTimeoutOrNull(3000L) { preferredRouteSource.filterNotNull().first() }

    lateinit var nodeShortName: StateFlow<String>
        private set
    lateinit var nodeNetworkName: StateFlow<String>
        private set
    lateinit var myContactId: StateFlow<String>
        private set
    lateinit var selfContact: StateFlow<Contact?>
        private set
    lateinit var recentTraceroutes: StateFlow<List<ChatItem.Traceroute>>
        private set
    lateinit var recentPings: StateFlow<List<ChatItem.Ping>>
        private set

    lateinit var packetHistory: StateFlow<List<PacketDayCount>>
        private set

    lateinit var recentMessages: StateFlow<List<Message>>
        private set
    lateinit var recentPackets: StateFlow<List<PacketSummary>>
        private set
    lateinit var deviceMetricsHistory: StateFlow<List<DeviceMetricsSample>>
        private set
    lateinit var environmentMetricsHistory: StateFlow<List<EnvSeries>>
        private set
    lateinit var hopDistribution: StateFlow<List<HopDistributionBucket>>
        private set
    /**
     * This is recomputed from the current time on every read, so the value moves forward as time
     * passes rather than being fixed.
     */
    val packetHistoryStartMs: Long
        get() = packetHistoryStartMs(currentTimeMs())
    lateinit var relayCounts: StateFlow<List<RelayCountBubble>>
        private set
    lateinit var pinType: StateFlow<PinType?>
        private set
    lateinit var pinChannelOptions: StateFlow<List<PinChannelOption>>
        private set
    lateinit var positionHistory: StateFlow<List<PositionSample>>
        private set
    lateinit var isMeshCore: StateFlow<Boolean>
        private set
    lateinit var isConnected: StateFlow<Boolean>
        private set
    lateinit var dmRetryPolicyKey: StateFlow<String>
        private set
    /**
     * This is a plain list, not a flow, so it only changes when it is reassigned.
     */
    lateinit var dmRetryPolicies: List<MeshCoreDmRetryPolicy>
        private set
    lateinit var dmRetryAirtimeNote: String
        private set

    /** Whether flood discovery is offered as a separate action. */
    lateinit var floodDiscoveryAvailable: StateFlow<Boolean>
        private set

    fun savePins(type: PinType, conversationKeys: Set<String>) {
        val repository = contactPinRepository ?: return
        launchQuietly("savePins") {
            // An empty key set removes the pin of this type instead of saving an empty set.
            if (conversationKeys.isEmpty()) {
                repository.removePin(type, contactId)
            } else {
                repository.savePin(type, contactId, conversationKeys)
            }
        }
    }

    /**
     * Set the MeshCore outbound path. [pathHex] holds one hex byte per hop; only the first two
     * characters of each entry are parsed and entries that don't parse become 0.
     *
     * No-op if no MeshCore device is attached.
     */
    fun setOutboundPath(pathHex: List<String>) {
        // The check runs at call time, before the coroutine launches.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            val route = resolvePreferredRoute()
            val protocol = route?.second?.let { nodeManager.getProtocol(it) } ?: return@launch
            val meshcore = protocol.meshcore ?: return@launch
            // The array always has one byte per entry, so bad entries still take a slot. For
            // example, ["1a", " -1 ", "zz", "abc"] becomes 0x1A, 0xFF, 0x00, 0xAB. "-1" parses to
            // -1 and is masked to 0xFF, "zz" fails and becomes 0, and "abc" is cut to "ab".
            val bytes = ByteArray(pathHex.size) { i ->
                pathHex[i].trim().take(2).toIntOrNull(16)?.and(0xFF)?.toByte() ?: 0
            }
            meshcore.setContactOutboundPath(contactId, bytes)
        }
    }

    /**
     * Set this contact's mute state. Muting also marks the messages from this contact as read.
     */
    fun setMuted(muted: Boolean) {
        if (unknownRepeater != null) return
        viewModelScope.launch {
            contactRepository.setMuted(contactId, muted)
            // Only muting marks the contact's messages as read; unmuting leaves read state
            // unchanged.
            if (muted) messageRepository.markReadFromContact(contactId)
        }
    }

    /**
     * Persist the MeshCore DM retry policy parsed from [storageValue].
     */
    fun setDmRetryPolicy(storageValue: String) {
        if (unknownRepeater != null) return
        val repository = appStateRepository ?: return
        // The stored value is the policy's storageValue, not the raw input. Whatever fromStorage
        // returns for an unrecognised string is what gets persisted.
        val policy = MeshCoreDmRetryPolicy.fromStorage(storageValue)
        launchQuietly("Set DM retry policy") {
            repository.setMeshCoreDmRetryPolicy(contactId, policy.storageValue)
        }
    }

    /**
     * Clear the contact's outbound path. APRS contacts are handled through the app state
     * repository; for others the path is reset on the MeshCore device of the preferred route.
     */
    fun resetOutboundPath() {
        if (unknownRepeater != null) return
        val current = contact.value
        // A null contact is not APRS, so it falls through to the MeshCore reset below.
        if (current?.protocol == NodeProtocol.APRS) {
            val repository = appStateRepository ?: return
            viewModelScope.launch {
                resetOutboundPathForAprs(repository, this@ContactDetailViewModel)
            }
            // This return keeps an APRS contact from also reaching the device reset.
            return
        }
        viewModelScope.launch {
            val route = resolvePreferredRoute()
            // If no route arrives within the wait in resolvePreferredRoute, or no protocol or
            // meshcore is found, the reset is skipped without any error.
            val protocol = route?.second?.let { nodeManager.getProtocol(it) } ?: return@launch
            val meshcore = protocol.meshcore ?: return@launch
            meshcore.resetContactPath(contactId)
        }
    }

}
