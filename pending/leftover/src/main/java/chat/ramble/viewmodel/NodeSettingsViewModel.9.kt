/*
 * Manages one node's channel slots and records user-facing failures in a single error flow. Adding
 * a channel runs through putOnNode, which picks a free slot and hands off to writeSlot for the
 * node's protocol. Removal goes through dropDuplicate, which either deletes only the local
 * assignment or calls takeOffNode. takeOffNode changes the node first and only then updates the
 * repositories.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NodeSettingsViewModel(
    private val nodeId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkRepository: NetworkRepository
) : BaseViewModel() {
    /**
     * Starts as null. Every failing branch below stores its message here before returning early.
     */
    private val _channelWriteError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
}
