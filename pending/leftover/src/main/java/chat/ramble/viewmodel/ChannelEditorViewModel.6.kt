/*
 * Deletes one channel row from the channel editor. The coroutine reads the editor snapshot to find
 * the row and network protocol, then collects this network's nodes from the node manager's slots
 * and the assignment rows that place the channel on them. Each carrier is cleared according to the
 * protocol, and the channel's stored data is deleted only after every carrier succeeds. `_isBusy`
 * covers the carrier and storage work. `_writeError` holds the first failure message, and any
 * carriers cleared before that failure stay cleared.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Excerpt: this file shows part of ChannelEditorViewModel, the flow that removes a channel
// from its network and from every node that carries it. The members it uses from other parts:
//   private fun nodeLabel(node: Node): String
//   private fun snapshot(): Editor
//   val rows: StateFlow<List<Row>>
//   val network: StateFlow<Network>
//   fun discardDraft(rowId: String)
//   private suspend fun removeFromOrder(conversationId: String)
//   class Row
class ChannelEditorViewModel(
    private val networkId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val messageRepository: MessageRepository
) : BaseViewModel() {
    /**
     * Set true just before the carrier loop. The finally block resets it on normal completion, on
     * every early return and on exceptions.
     */
    private val _isBusy = MutableStateFlow(false)

    /**
     * Null means no error. It is cleared at the start of each call, so a message from an earlier
     * attempt does not linger.
     */
    private val _writeError = MutableStateFlow<String?>(null)
}
