/*
 * Holds the state behind a node settings screen: the node's id, the NodeManager and the
 * repositories it works through, and StateFlows for the node's connection, channels, identities,
 * retry policy, clock, position and save progress. Every field except the radio override triple is
 * lateinit, so each must be assigned before it is first read, or Kotlin throws
 * UninitializedPropertyAccessException. Writable state is kept as private MutableStateFlow fields
 * prefixed with an underscore, each paired with a read-only StateFlow field of the same name.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlin.Lazy
import kotlin.Triple
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends BaseViewModel with a no-argument constructor, so every dependency must be set through
 * the lateinit fields below.
 */
class NodeSettingsViewModel : BaseViewModel() {
    // Radio parameters held back until they can be applied to the node.
    private var pendingRadioOverrides: Triple<Int, Int, Int>? = null

    /**
     * Non-null String. Because lateinit rules out null, an unset id fails loudly on first read
     * instead of holding a placeholder.
     */
    private lateinit var nodeId: String
    private lateinit var nodeManager: NodeManager
    private lateinit var nodeRepository: NodeRepository
    private lateinit var channelRepository: ChannelRepository
    private lateinit var channelAssignmentRepository: ChannelAssignmentRepository
    private lateinit var networkChannelRepository: NetworkChannelRepository
    private lateinit var networkRepository: NetworkRepository
    private lateinit var identityRepository: IdentityRepository
    private lateinit var contactRepository: ContactRepository
    private lateinit var appStateRepository: AppStateRepository
    private lateinit var aprsIdentities: AprsIdentities

    /**
     * Wrapped in Lazy, so the inner StateFlow is produced through value, which a Lazy computes at
     * most once.
     */
    private lateinit var aprsStationLabel: Lazy<StateFlow<String>>

    /**
     * The flow's value may be null, which is a legitimate state and distinct from the field itself
     * being unassigned.
     */
    private lateinit var slot: StateFlow<ConnectionSlot?>
    private lateinit var node: StateFlow<Node?>
    private lateinit var connectionState: StateFlow<ConnectionState>
    private lateinit var batteryLevel: StateFlow<Int?>

    private lateinit var shortNameForwarding: StateFlow<Boolean>

    private lateinit var retryPolicyKey: StateFlow<String>
    /**
     * A plain List rather than a flow, so readers get the list as assigned and see no later
     * updates.
     */
    private lateinit var retryPolicies: List<MeshCoreDmRetryPolicy>

    private lateinit var retryAirtimeNote: String

    // Timestamp of the last clock sync request.
    private lateinit var clockSyncRequestedAt: MutableStateFlow<Long?>

    private lateinit var nodeClock: StateFlow<NodeClock?>

    private lateinit var autoAdd: StateFlow<MeshCoreAutoAdd?>

    private lateinit var contactsFull: StateFlow<Boolean>

    private lateinit var pathHashMode: StateFlow<Int?>

    private lateinit var publicKeyDisplay: StateFlow<String>

    private lateinit var placement: ChannelPlacement
    private lateinit var autoConnect: StateFlow<Boolean>
    private lateinit var channels: StateFlow<List<ChannelSlot>>
    private lateinit var networkChannels: StateFlow<List<NetworkChannelChoice>>
    private lateinit var editableSlots: StateFlow<List<EditableChannelSlot>>
    private lateinit var availableNetworks: StateFlow<List<Network>>
    private lateinit var nodeMatchesAssociatedNetwork: StateFlow<Boolean?>
    /**
     * Holds a Network, or null when none is waiting. The pendingApply field below is typed as
     * StateFlow, which has no setter, so its holders can only read the value.
     */
    private lateinit var _pendingApply: MutableStateFlow<Network?>
    private lateinit var pendingApply: StateFlow<Network?>

    private lateinit var _applyState: MutableStateFlow<ApplyState?>
    private lateinit var applyState: StateFlow<ApplyState?>

    /**
     * A MutableStateFlow always holds a value, so this Boolean must be given its initial value
     * when the flow is created.
     */
    private lateinit var _isSaving: MutableStateFlow<Boolean>
    private lateinit var isSaving: StateFlow<Boolean>

    private lateinit var _reconnectStatus: MutableStateFlow<String?>
    private lateinit var reconnectStatus: StateFlow<String?>

    private lateinit var _editParamsError: MutableStateFlow<String>
    private lateinit var editParamsError: StateFlow<String>

    private lateinit var identities: StateFlow<List<Identity>>

    private lateinit var nodeIdentitySaved: StateFlow<Boolean>

    private lateinit var needsRadioTakeoverAck: StateFlow<Boolean>

    private lateinit var _channelWriteError: MutableStateFlow<String?>
    private lateinit var channelWriteError: StateFlow<String?>

    private lateinit var channelWatch: StateFlow<Boolean>

    private lateinit var liveChannels: StateFlow<Boolean>

    private lateinit var _channelsApplying: MutableStateFlow<Boolean>
    private lateinit var channelsApplying: StateFlow<Boolean>

    /**
     * Null is a valid value of this flow, kept apart from every PositionMode.
     */
    private lateinit var positionMode: StateFlow<DeviceConfigSerializer.PositionMode?>

    private lateinit var fixedPosition: StateFlow<FixedPositionSnapshot?>

    /**
     * Int? allows the precision bits to be absent. The maximum two fields below is a non-null Int,
     * so a maximum always exists even when the current value does not.
     */
    private lateinit var primaryChannelPrecisionBits: StateFlow<Int?>
    private lateinit var primaryChannelPrecisionLabel: StateFlow<String?>
    private lateinit var primaryChannelPrecisionDescription: StateFlow<String?>
    private lateinit var primaryChannelMaxPrecisionBits: StateFlow<Int>

    /**
     * Boolean? gives three states: true, false and null.
     */
    private lateinit var okToMqtt: StateFlow<Boolean?>

    private lateinit var hasStoredOwnPosition: StateFlow<Boolean?>
}
