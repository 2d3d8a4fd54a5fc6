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
     * Idle until an apply starts. Running carries the phase and remaining count reported by
     * NodeManager.
     */
    private val _applyState = MutableStateFlow<ApplyState>(ApplyState.Idle)

    /**
     * Non-null while a picked network waits for confirmation. It is always set and cleared
     * together with pendingRadioOverrides.
     */
    private val _pendingApply = MutableStateFlow<Network?>(null)
}
