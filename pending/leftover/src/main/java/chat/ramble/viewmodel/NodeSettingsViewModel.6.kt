/*
 * Backs a settings screen for one node, chosen by the nodeId navigation argument. Each user action
 * runs in a coroutine on viewModelScope and calls the node manager, a repository or a
 * ChannelPlacement. Progress of radio overrides and channel-validation messages go into private
 * state flows. Channel input is always validated by ChannelInput before a slot write. Writes read
 * the node from a cached state flow, so they need the node to be loaded first.
 */
package chat.ramble.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.PositionPrecisionLimits
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class NodeSettingsViewModel(
    savedStateHandle: SavedStateHandle,
    application: Application,
) : BaseViewModel(application) {
    /**
     * Starts as null and stays subscribed for 5 seconds after the last collector leaves. Until the
     * repository emits, node-dependent writes are skipped.
     */
    private val node: StateFlow<Node?> = nodeRepository.observeById(nodeId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val hashtagResolver: chat.ramble.domain.crypto.HashtagResolver = getKoin().get()

    private val placement = ChannelPlacement(nodeManager, hashtagResolver)

    private val _applyState = MutableStateFlow<ApplyState>(ApplyState.Idle)

    private val _editParamsError = MutableStateFlow<String?>(null)

    private val _channelWriteError = MutableStateFlow<String?>(null)
}
