/*
 * Backs one node's settings screen by turning its live connection slot and its per-node app-state
 * keys into read-only StateFlows, and by offering actions that write those keys or send commands
 * to the connected device. Each slot-based flow uses flatMapLatest, so when the slot is replaced
 * it switches to the new slot's source, and when there is no slot it switches to a fixed fallback.
 * Every derived flow runs in viewModelScope and stops collecting five seconds after its last
 * subscriber leaves. Reconnect and reboot both report progress through the same isSaving and
 * reconnectStatus pair.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * nodeId selects both the connection slot and every per-node app-state key used below; pub and
 * aprsStationIdProvider are optional and default to null and to a provider that returns null.
 */
class NodeSettingsViewModel(
    private val nodeId: String,
    private val nodeManager: NodeManager,
    private val appStateRepository: AppStateRepository,
    networkRepository: NetworkRepository,
    pub: PublicationsApi? = null,
    aprsStationIdProvider: suspend () -> String? = { null },
) : BaseViewModel() {
    /** Live slot flow from [NodeManager]. */
    private val slot: StateFlow<ConnectionSlot?> = nodeManager.connectionSlotFlow(nodeId)

    // Emits null whenever the manager holds no slot for nodeId, as well as whatever the slot's own
    // node flow emits.
    val node: StateFlow<Node?> =
        slot.flatMapLatest { it?.nodeFlow ?: flowOf(null) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val connectionState: StateFlow<ConnectionState> =
        slot.flatMapLatest { it?.connectionState ?: flowOf(ConnectionState.DISCONNECTED) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConnectionState.DISCONNECTED)

    // With no slot this reads 0, the same value as a real empty-battery report, so the two cannot
    // be told apart here.
    val batteryLevel: StateFlow<Int> =
        slot.flatMapLatest { it?.batteryLevel ?: flowOf(0) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val aprsStationLabel: StateFlow<String> by lazy {
        // Because of lazy, the resolver is only created the first time the label is read.
        UserAprsStationLabelResolver.forNode(nodeId, appStateRepository, aprsStationIdProvider)
    }

    /** MeshCore DM retry policies offered for this node. */
    val retryPolicies: List<MeshCoreDmRetryPolicy> = MeshCoreDmRetryPolicy.retryPolicies

    /**
     * The node's currently-persisted retry policy, as [MeshCoreDmRetryPolicy.storageValue].
     */
    val retryPolicyKey: StateFlow<String> =
        createNetworkStringState(
            pub = pub,
            activeRepo = appStateRepository,
            nodeId = nodeId,
            keyProvider = AppStateKeys::dmRetryPolicy,
            defaultValue = MeshCoreDmRetryPolicy.Default.storageValue,
        )

    /** Constant note shown next to the retry policy choice. */
    val retryAirtimeNote: String = SettingsViewModel.RETRY_AIRTIME_NOTE

    /** Whether short-name forwarding is enabled for this node. */
    val shortNameForwarding: StateFlow<Boolean> =
        createShortNameForwardingState(
            pub = pub,
            activeRepo = appStateRepository,
            nodeId = nodeId,
        )

    /** Time of the last requested clock sync; null until one is requested. */
    private val clockSyncRequestedAt = MutableStateFlow<Long?>(null)

    // Stays null until syncClock first records a timestamp; each new timestamp runs currentClock
    // again, and mapLatest cancels any read still in progress.
    val nodeClock: StateFlow<NodeClock?> =
        run {
            // clockSource yields null when no protocol is registered for the node.
            val nag =
                ClockSkewNag(
                    networkRepository = networkRepository,
                    nodeId = nodeId,
                    clockSource = { nodeManager.getProtocol(nodeId)?.capabilities?.getDeviceTimeMs() },
                    hasCapability = { true }, // Settings clock-skew is always permitted; limitation shown in-screen.
                )
            clockSyncRequestedAt
                .mapLatest { if (it != null) nag.currentClock() else null }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
        }

    /**
     * Auto-add config of the connected MeshCore node. Non-MeshCore connections report the default.
     */
    val autoAdd: StateFlow<MeshCoreAutoAdd> =
        slot
            .flatMapLatest { sl ->
                val mc =
                    sl?.activeOrNull()?.meshcore
                // A new cold flow is built on each slot emission, so loadAutoAdd runs again
                // whenever the slot changes to one with a MeshCore handle; a thrown error or a
                // null result falls back to DEFAULT.
                if (mc != null) {
                    kotlinx.coroutines.flow.flow { emit(runCatching { mc.loadAutoAdd() }.getOrNull() ?: MeshCoreAutoAdd.DEFAULT) }
                } else {
                    flowOf(MeshCoreAutoAdd.DEFAULT)
                }
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MeshCoreAutoAdd.DEFAULT)

    /** Tracks the contact count against the device limit; drives the contacts-full banner. */
    val contactsFull: StateFlow<Boolean> =
        slot
            .flatMapLatest { sl ->
                sl?.activeOrNull()?.selfInfo?.map { si ->
                    si.contactsCount >= si.maxContacts && si.maxContacts > 0
                } ?: flowOf(false)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Path hash mode reported by the connected MeshCore node. */
    val pathHashMode: StateFlow<Int> =
        slot
            .flatMapLatest { sl ->
                sl?.activeOrNull()?.selfInfo?.map { si -> si.pathHashMode } ?: flowOf(0)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // Null whenever there is no active MeshCore self info.
    val publicKeyDisplay: StateFlow<String?> =
        slot
            .flatMapLatest { sl ->
                sl?.activeOrNull()?.selfInfo?.map { si -> si.publicKeyHex } ?: flowOf(null)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Only the exact string "1" counts as enabled; a missing key or any other value reads as
    // false.
    val autoConnect: StateFlow<Boolean> =
        appStateRepository.observe(AppStateKeys.autoConnect(nodeId))
            .map { it == "1" }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val channels: StateFlow<List<ChannelSlot>> = channelSlotsState()

    val networkChannels: StateFlow<List<NetworkChannelChoice>> = networkChannelChoicesState()

    val editableSlots: StateFlow<List<EditableChannelSlot>> = editableSlotsState()

    // Reads as an empty list until the repository emits.
    val availableNetworks: StateFlow<List<Network>> =
        networkRepository.observeNetworks()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val nodeMatchesAssociatedNetwork: StateFlow<Boolean> = nodeMatchesAssociatedNetworkState()

    val pendingApply: StateFlow<Network?> = pendingApplyState()

    val applyState: StateFlow<ApplyState> = applyStateFlow()

    private val _isSaving = MutableStateFlow(false)

    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _reconnectStatus = MutableStateFlow<String?>(null)

    val reconnectStatus: StateFlow<String?> = _reconnectStatus.asStateFlow()

    val editParamsError: StateFlow<String?> = editParamsErrorState()
}
