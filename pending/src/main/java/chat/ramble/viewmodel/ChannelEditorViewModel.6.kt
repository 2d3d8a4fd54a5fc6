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

    /**
     * Remove a channel from this network - from every node carrying it and from the
     * app - wherever its row sits in the list.
     *
     * A local draft is simply dropped. For a saved channel each carrier node is cleared
     * on the hardware first (APRS carriers only lose their assignment row); a carrier that
     * is not connected, a MeshCore node that rejects the removal or a Meshtastic primary
     * slot stops the removal with an error.
     */
    fun deleteChannel(rowId: String) {
        viewModelScope.launch {
            _writeError.value = null
            // An unknown rowId ends the call silently, with no error and no busy state.
            val row = snapshot().rows.firstOrNull { it.rowId == rowId } ?: return@launch
            if (row.isDraft) {
                discardDraft(rowId)
                return@launch
            }
            // A saved row without a conversation id or channel id ends the call quietly, as does a
            // snapshot with no network.
            val conversationId = row.conversationId ?: return@launch
            val channelId = row.channelId ?: return@launch
            val protocol = snapshot().network?.protocol ?: return@launch

            // Only nodes currently held in a slot and belonging to this network count. Assignments
            // on any other node are neither cleared nor deleted here.
            val nodesById = nodeManager.slots.value.mapNotNull { it.node }
                .filter { it.networkId == networkId }.associateBy { it.id }
            // If the channel sits in slot 2 of node A and slot 3 of node B, both in this network,
            // this yields two carriers, handled in list order.
            val carriers = channelAssignmentRepository.getAll()
                .filter { it.channelId == channelId && it.nodeId in nodesById }

            _isBusy.value = true
            try {
                // Clear each carrier node in turn; the first one that can't be cleared
                // stops the removal.
                for (carrier in carriers) {
                    val node = nodesById[carrier.nodeId] ?: continue
                    // This is null for a node that is not connected. Each protocol branch decides
                    // whether that matters.
                    val connected = nodeManager.getProtocol(carrier.nodeId)
                    when (protocol) {
                        NodeProtocol.MESHCORE -> {
                            val mc = connected?.meshcore
                            if (mc == null) {
                                _writeError.value = "Connect ${nodeLabel(node)} to remove this channel from it."
                                return@launch
                            }
                            // The assignment row is deleted only after the node reports success. A
                            // false result leaves that carrier's row in place.
                            if (!mc.sendDeleteChannel(carrier.slotIndex)) {
                                _writeError.value = "The node rejected the channel removal."
                                return@launch
                            }
                            channelAssignmentRepository.delete(carrier.id)
                        }
                        NodeProtocol.MESHTASTIC -> {
                            // The slot 0 check comes before the connection check, so the
                            // primary-slot message appears even for a disconnected node.
                            if (carrier.slotIndex == 0) {
                                _writeError.value = "The primary channel is always on this node."
                                return@launch
                            }
                            val mt = connected?.meshtastic
                            if (mt == null) {
                                _writeError.value = "Connect ${nodeLabel(node)} to remove this channel from it."
                                return@launch
                            }
                            // The assignment row is deleted right after this send call returns.
                            mt.sendDeleteChannel(carrier.slotIndex)
                            channelAssignmentRepository.delete(carrier.id)
                        }
                        // APRS needs no node connection and no hardware call, only the stored
                        // assignment.
                        NodeProtocol.APRS -> channelAssignmentRepository.delete(carrier.id)
                    }
                }

                // Then drop the channel's messages, its network entry, orphaned channels
                // and its place in the order.
                messageRepository.deleteForChannel(conversationId)
                // This runs only once every carrier has been handled without an early return.
                networkChannelRepository.delete(conversationId)
                channelRepository.deleteOrphans()
                removeFromOrder(conversationId)
            } finally {
                _isBusy.value = false
            }
        }
    }
}
