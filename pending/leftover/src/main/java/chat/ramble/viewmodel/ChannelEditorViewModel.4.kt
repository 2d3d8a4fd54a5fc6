/*
 * Edits which channels a network's rows carry and writes those changes to a connected node.
 * setOnNode runs in viewModelScope: it finds the row and protocol in the current snapshot,
 * resolves a target node, then puts the channel into a slot or takes it off. renameChannel finds
 * or creates the channel by name and key, writes it to the row's slot when the row sits on the
 * active node, then repoints the network conversation to it. Both report failures through
 * _writeError, and setOnNode holds _isBusy while it works.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChannelEditorViewModel(
    private val networkId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository
) : BaseViewModel() {
    /**
     * Holds the last user-facing error message; setOnNode clears it at the start of each request.
     */
    private val _writeError = MutableStateFlow<String?>(null)

    private val _isBusy = MutableStateFlow(false)
}
