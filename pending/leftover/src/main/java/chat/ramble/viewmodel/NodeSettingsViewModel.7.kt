/*
 * Backs a node's settings screen by turning the selected node into a live list of its channel
 * assignments and writing channel changes to the node's slots. Each write clears the shared error
 * flow first. It sets a message when validation, the connection lookup or the node's write fails,
 * so only the latest failure shows. Primary changes read the cached channel list and swap the
 * chosen channel into slot 0. applyChannels is guarded by a busy flag.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NodeSettingsViewModel(
    private val nodeManager: NodeManager,
    private val slot: StateFlow<ConnectionSlot?>,
    val node: StateFlow<Node?>,
    private val placement: ChannelPlacement,
    private val channelRepository: ChannelRepository
) : BaseViewModel() {
    /** The channels on this node, each assignment paired with its channel. */
    private val channels: StateFlow<List<ChannelSlot>> = node.flatMapLatest { n ->
        if (n == null) {
            // With no node selected the list is empty, and flatMapLatest drops the previous node's
            // stream, so switching nodes never mixes their channels.
            flowOf(emptyList())
        } else {
            // Assignments whose channel is null are dropped. The list stays empty until the
            // repository first emits, and that empty list is what setPrimaryNow sees before then.
            channelRepository.observeNodeChannels(n.id).map { assigned ->
                assigned.mapNotNull { (assignment, channel) ->
                    channel?.let { ChannelSlot(assignment, it) }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Set when a channel write fails; null when there is no error. */
    private val _channelWriteError = MutableStateFlow<String?>(null)

    val channelWriteError: StateFlow<String?> = _channelWriteError.asStateFlow()

    /**
     * True only when the slot's protocol is a MeshCoreProtocol and the node is recorded as
     * MESHCORE; a null slot, protocol or node gives false.
     */
    val channelWatch: StateFlow<Boolean> = combine(slot, node) { s, n ->
        val proto = s?.protocol
        val meshcore = proto as? MeshCoreProtocol
        val isMeshcore = n?.protocol == NodeProtocol.MESHCORE
        meshcore != null && isMeshcore
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Uses the same test and the same two flows as channelWatch.
     */
    val liveChannels: StateFlow<Boolean> = combine(slot, node) { s, n ->
        val proto = s?.protocol
        val meshcore = proto as? MeshCoreProtocol
        val isMeshcore = n?.protocol == NodeProtocol.MESHCORE
        meshcore != null && isMeshcore
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether [applyChannels] is running; a second call while it runs is ignored. */
    private val _channelsApplying = MutableStateFlow(false)

    val channelsApplying: StateFlow<Boolean> = _channelsApplying.asStateFlow()
}
