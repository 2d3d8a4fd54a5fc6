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
}
