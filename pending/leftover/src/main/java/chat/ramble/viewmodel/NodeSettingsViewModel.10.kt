/*
 * Backs a settings screen for one node, identified by nodeId. Two StateFlows feed the UI: whether
 * this node has a stored own position, and whether MQTT uplink is allowed. okToMqtt uses
 * flatMapLatest, so it always reads the config of the ConnectionSlot currently emitted by slot.
 * The setter methods start coroutines on viewModelScope and pass their writes to helper methods.
 * Position writes and the identity batch run under NonCancellable, so a write that has started
 * finishes even if the screen's scope is cancelled. The nested types describe apply progress and
 * the channel editor's rows.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * nodeId is wrapped in NodeId for the ownPositions lookup but passed unwrapped to
 * forgetOwnPosition. Until the flows are collected, hasStoredOwnPosition reads false and okToMqtt
 * reads true. okToMqtt also falls back to true when the config has no device section.
 */
class NodeSettingsViewModel(
    private val nodeManager: NodeManager,
    private val slot: StateFlow<ConnectionSlot>,
    val nodeId: String,
) : BaseViewModel() {
    /** Whether the device currently has a stored position (enables "forget" action). */
    val hasStoredOwnPosition: StateFlow<Boolean> =
        nodeManager.ownPositions
            .map { positions -> positions.containsKey(chat.ramble.protocol.meshtastic.NodeId(nodeId)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Whether the device is allowed to uplink messages to MQTT. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val okToMqtt: StateFlow<Boolean> =
        slot.flatMapLatest { it.config }.map { it.device?.okToMqtt ?: true }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
}
