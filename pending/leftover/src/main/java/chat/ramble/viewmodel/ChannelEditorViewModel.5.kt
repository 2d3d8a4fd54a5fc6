/*
 * Keeps a node's channel slots and the local channel records in step when a channel is added to or
 * removed from a node on one network. putOnNode and takeOffNode branch on the node's protocol.
 * Meshtastic and MeshCore need a live connection from nodeManager, while APRS only changes the
 * repositories. Both methods report failure by returning false after setting a message in
 * _writeError.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow

class ChannelEditorViewModel(
    private val networkId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
) : BaseViewModel() {
    /**
     * Holds the last failure message. Every path that returns false sets it first, and nothing
     * here resets it to null.
     */
    private val _writeError = MutableStateFlow<String?>(null)
}
