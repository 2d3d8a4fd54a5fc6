/*
 * Holds the settings screen's state for one node and forwards its edits to NodeManager. A derived
 * APRS label flow joins the node's record with the known station identities. applyIdentitySection
 * batches several optional writes inside one edit transaction, and a null argument skips that
 * write. applyRadioOverrides waits for the node to reconnect and publishes a once-a-second elapsed
 * count through applyState meanwhile.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NodeSettingsViewModel(
    private val nodeManager: NodeManager,
    private val nodeId: String,
) : ViewModel() {

    /**
     * Idle is the initial value; Running carries the phase shown to the user and whole seconds
     * since the wait began.
     */
    sealed interface ApplyState {
        data object Idle : ApplyState
        data class Running(val phase: NodeManager.ApplyNetworkPhase, val elapsedSeconds: Int) : ApplyState
    }

    private val _applyState = MutableStateFlow<ApplyState>(ApplyState.Idle)
    val applyState: StateFlow<ApplyState> = _applyState.asStateFlow()

    /** Address of the APRS station identity bound to the node's network, or `N0CALL` when there is none. */
    val aprsStationLabel: Flow<String> by lazy {
        // Re-emits whenever either the node record or the identity map changes; by lazy makes
        // every reader share this one Flow instance.
        combine(
            nodeManager.observeNode(nodeId),
            nodeManager.aprsStations,
        ) { node, identities ->
            node?.networkId?.let { identities[it]?.address?.text } ?: "N0CALL"
        }
    }

    // --- settings ------------------------------------------------------------

    /** Writes the identity section (identity, shared channel precision, position, MQTT opt-in) in one edit transaction. */
    fun applyIdentitySection(
        identityId: String?,
        precisionBits: Int?,
        fixed: Boolean,
        fixedLatE7: Int?,
        fixedLonE7: Int?,
        fixedAltM: Int,
        locationMode: DeviceConfigSerializer.PositionMode?,
        okToMqtt: Boolean?,
        dropsLink: Boolean,
        onIdentityError: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            // dropsLink is handed to the transaction, so every write below runs within that single
            // transaction.
            nodeManager.inEditTransaction(nodeId, dropsLink) {
                if (identityId != null) {
                    // onIdentityError is only called when an identity was requested; success
                    // passes null.
                    val result = nodeManager.applyIdentity(nodeId, identityId)
                    // A null message clears any earlier identity error.
                    onIdentityError(result.exceptionOrNull()?.let { it.message ?: "The node did not take the identity." })
                }
                if (precisionBits != null) {
                    // Position precision lives on the primary channel (slot 0).
                    val slot = channels.value.firstOrNull { it.assignment.slotIndex == 0 }
                    if (slot != null) {
                        // Reusing the current name and PSK means only the precision changes.
                        writeChannelAt(0, slot.channel.name, slot.channel.psk, precisionBits)
                    }
                }
                // A fixed position takes precedence over locationMode and needs both coordinates
                // non-null, or !! throws.
                if (fixed) {
                    nodeManager.applyFixedPosition(nodeId, fixedLatE7!!, fixedLonE7!!, fixedAltM)
                } else if (locationMode != null) {
                    nodeManager.applyPositionConfig(nodeId, locationMode)
                }
                if (okToMqtt != null) {
                    nodeManager.applyOkToMqtt(nodeId, okToMqtt)
                }
            }
        }
    }

    fun applyRadioOverrides() {
        viewModelScope.launch {
            val started = currentTimeMs()
            // Wait for the node to come back connected, publishing the elapsed seconds once a second meanwhile.
            val reconnected = coroutineScope {
                // Elapsed is floored to seconds: 2500 ms after start publishes 2.
                val tickJob = launch {
                    while (true) {
                        val elapsed = ((currentTimeMs() - started) / 1000L).toInt()
                        _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.RECONNECTING, elapsed)
                        delay(1000L)
                    }
                }
                try {
                    // Suspends until some slot holds this node in the Connected state and returns
                    // the slots list.
                    nodeManager.slots.first { slots ->
                        slots.any { it.node?.id == nodeId && it.state is ConnectionState.Connected }
                    }
                } finally {
                    // coroutineScope waits for its children, so without this cancel the endless
                    // tick loop would keep it from ever returning.
                    tickJob.cancel()
                }
            }
        }
    }
}
