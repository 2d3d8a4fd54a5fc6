/*
 * Backs a node's settings screen by forwarding identity, auto-connect and network edits to
 * NodeManager inside viewModelScope coroutines. Picking a network either applies it at once or
 * holds the choice in _pendingApply together with its radio overrides, and the caller must then
 * call confirmPendingApply or cancelPendingApply. While applyNetwork runs, its phase callback
 * updates _applyState. That state ends in Done or Error and stays there until clearApplyState
 * resets it to Idle.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.functionallyMatches
import chat.ramble.protocol.aprs.AprsRegionDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NodeSettingsViewModel : BaseViewModel() {

    /**
     * Every action reads nodeManager and nodeId without a check, so both must be set before any
     * method here is called, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var nodeManager: NodeManager
    private lateinit var nodeId: String

    /**
     * Idle until an apply starts. Running carries the phase and remaining count reported by
     * NodeManager.
     */
    private val _applyState = MutableStateFlow<ApplyState>(ApplyState.Idle)

    /**
     * Non-null while a picked network waits for confirmation. It is always set and cleared
     * together with pendingRadioOverrides.
     */
    private val _pendingApply = MutableStateFlow<Network?>(null)
    /** Radio overrides chosen in the picker, applied once the user confirms
     * the pending apply. */
    private var pendingRadioOverrides: Triple<Int?, Int?, Int?>? = null

    /**
     * The identity library.
     */
    lateinit var identities: StateFlow<List<Identity>>
        private set

    /**
     * Whether this node's identity is saved to the identity library.
     */
    lateinit var nodeIdentitySaved: StateFlow<Boolean>
        private set

    lateinit var needsRadioTakeoverAck: StateFlow<Boolean>
        private set

    fun setAutoConnect(enabled: Boolean) {
        viewModelScope.launch {
            nodeManager.setAutoConnect(nodeId, enabled)
        }
    }

    /** Picks [network] for the node. A network that already matches the node
     * is associated and the radio overrides applied at once; otherwise the
     * choice waits as a pending apply for the user to confirm. */
    fun pickNetwork(
        network: Network,
        codingRate: Int,
        txPower: Int,
        role: Int? = null
    ) {
        viewModelScope.launch {
            // The node is read inside the coroutine, and if no node is loaded the pick is dropped
            // with no state change.
            val current = node.value ?: return@launch
            val isCurrent = current.networkId == network.id
            val pickerReadyForPin = !nodeMatchesAssociatedNetwork.value
            // Example: re-picking the node's own network while nodeMatchesAssociatedNetwork is
            // false still raises the alert, so the full apply runs. Picking a different network
            // that functionally matches the node skips the alert.
            val needsAlert = !functionallyMatches(network, current) ||
                (isCurrent && pickerReadyForPin)

            if (!needsAlert) {
                // An already-current network is not associated again, but the overrides are
                // applied in both cases.
                if (!isCurrent) nodeManager.associateNetwork(nodeId, network.id)
                applyRadioOverrides(codingRate, txPower, role)
            } else {
                // The overrides are kept beside the pending network so confirmPendingApply can
                // pass them on to applyNetwork.
                pendingRadioOverrides = Triple(codingRate, txPower, role)
                _pendingApply.value = network
            }
        }
    }

    fun cancelPendingApply() {
        _pendingApply.value = null
        pendingRadioOverrides = null
    }

    fun confirmPendingApply() {
        // With nothing pending there is nothing to confirm, for example after a cancel.
        val net = _pendingApply.value ?: return
        val overrides = pendingRadioOverrides
        // Pending state is cleared synchronously before the launch, so a second confirm returns
        // early instead of starting another apply.
        _pendingApply.value = null
        pendingRadioOverrides = null
        viewModelScope.launch {
            // Shows progress at once, before NodeManager reports its first phase.
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            val current = node.value
            // The boolean says whether the network is already the node's current one. The last
            // three arguments are coding rate, tx power and role, and they are null when no
            // overrides were stored.
            val apply = nodeManager.applyNetwork(
                nodeId, net.id,
                (current?.networkId == net.id),
                overrides?.first,
                overrides?.second,
                overrides?.third,
            ) { phase, remaining ->
                _applyState.value = ApplyState.Running(phase, remaining)
            }
            // Success sets Done. A failure sets Error with the exception's message, or a fixed
            // fallback text if the exception has none.
            if (apply.isSuccess) _applyState.value = ApplyState.Done
            apply.exceptionOrNull()?.let { e ->
                _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
            }
        }
    }

    /** Re-applies the node's current network, leaving the radio overrides at
     * their defaults. */
    fun reapplyCurrentNetwork() {
        viewModelScope.launch {
            val current = node.value ?: return@launch
            // A node with no associated network has nothing to re-apply, so the state stays
            // unchanged.
            val netId = current.networkId ?: return@launch
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            // Passes true because this is the current network, and sends no radio overrides.
            val apply = nodeManager.applyNetwork(
                nodeId, netId,
                true,
            ) { phase, remaining ->
                _applyState.value = ApplyState.Running(phase, remaining)
            }
            if (apply.isSuccess) _applyState.value = ApplyState.Done
            apply.exceptionOrNull()?.let { e ->
                _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
            }
        }
    }

    /**
     * Nothing else returns the state to Idle after Done or Error.
     */
    fun clearApplyState() { _applyState.value = ApplyState.Idle }

    /** Apply a saved identity to the node. [onError] gets the failure
     * message, or null on success. */
    fun applyIdentityToNode(identityId: String, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val result = nodeManager.applyIdentity(nodeId, identityId)
            // onError runs on both outcomes: it receives null on success, otherwise the
            // exception's message or the fallback text.
            onError(result.exceptionOrNull()?.let {
                it.message ?: "The node did not take the identity."
            })
        }
    }

    /** Saves this node's identity to the identity library. [onError] gets the
     * failure message, or null on success. */
    fun saveNodeIdentityToLibrary(onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val result = nodeManager.saveNodeIdentityToLibrary(nodeId)
            // Here a failure whose exception has no message also passes null.
            onError(result.exceptionOrNull()?.message)
        }
    }

    /**
     * Saves a new network when [networkId] is null, otherwise updates that
     * network (routed through [NodeManager]).
     */
    fun saveNetwork(
        networkId: String?,
        protocol: NodeProtocol,
        name: String,
        color: Int?,
        bandwidthHz: Int?,
        spreadFactor: Int?,
        frequencyHz: Long?,
        frequencySlot: Int?,
        region: Int?,
        publicChannelName: String = "",
        publicChannelPsk: ByteArray? = null,
        publicChannelSlotIndex: Int = 0,
        community: String = "",
        baud: Int? = null,
    ) {
        // Reject an APRS network whose frequency isn't allowed or whose baud
        // rate isn't valid.
        if (protocol == NodeProtocol.APRS) {
            // The check runs before the coroutine starts, so a rejected APRS network returns
            // without saving and without calling back.
            val f = frequencyHz
            if (f == null || !AprsRegionDefaults.isAllowedFrequency(f) ||
                baud == null || !AprsRegionDefaults.isValidBaud(baud)) {
                return
            }
        }
        viewModelScope.launch {
            // A null id inserts a network with the given protocol. The update path passes no
            // protocol, so an existing network's protocol is not changed here.
            if (networkId == null) {
                nodeManager.insertNetwork(
                    protocol = protocol,
                    name = name,
                    color = color,
                    bandwidthHz = bandwidthHz,
                    spreadFactor = spreadFactor,
                    frequencyHz = frequencyHz,
                    frequencySlot = frequencySlot,
                    region = region,
                    publicChannelName = publicChannelName,
                    publicChannelPsk = publicChannelPsk,
                    publicChannelSlotIndex = publicChannelSlotIndex,
                    community = community,
                    baud = baud,
                )
            } else {
                nodeManager.updateNetwork(
                    networkId = networkId,
                    name = name,
                    color = color,
                    bandwidthHz = bandwidthHz,
                    spreadFactor = spreadFactor,
                    publicChannelName = publicChannelName.ifBlank { null },
                    publicChannelPsk = publicChannelPsk,
                    frequencyHz = frequencyHz,
                    frequencySlot = frequencySlot,
                    region = region,
                    community = community,
                    baud = baud,
                )
            }
        }
    }

}
