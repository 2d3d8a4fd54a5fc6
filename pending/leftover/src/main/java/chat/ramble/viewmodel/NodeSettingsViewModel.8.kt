/*
 * Reconciles one node's channel assignments with a chosen set of kept channels and an optional
 * primary channel. applyChannelsNow reads the node from the node flow. It may first settle the
 * primary channel in slot 0. It then re-reads the assignments and runs three passes in order: drop
 * duplicates, release dropped channels, then add or cache kept channels. Steps check the shared
 * channel-write error and stop once it is non-null, so an error left from earlier ends the run at
 * its first check.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NodeSettingsViewModel(
    val nodeId: String,
    val nodeManager: NodeManager,
    val channelAssignmentRepository: ChannelAssignmentRepository,
    val channelRepository: ChannelRepository,
    private val node: StateFlow<Node?>,
) : BaseViewModel() {
    /**
     * A non-null value means a channel write reported an error; failed() reads it.
     */
    private val _channelWriteError = MutableStateFlow<String?>(null)
}
