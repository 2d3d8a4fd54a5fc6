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

    companion object

    /**
     * Point [row] at the channel named [name] with [psk], writing the change to the node's slot
     * when the row is carried on the active node. Returns false when the write could not be made.
     */
    private suspend fun renameChannel(row: Row, protocol: NodeProtocol, name: String, psk: ByteArray?): Boolean {
        // A row with no channel has nothing to rename, which counts as success.
        val channelId = row.channelId ?: return true
        val channel = channelRepository.findOrCreate(protocol, name, psk)
        if (channel.id == channelId) return true
        val nodeId = targetNodeId()
        val slot = row.slotIndex
        // The node is written only when the row is on the active node and both the node and the
        // slot are known; otherwise only the conversation is repointed.
        if (row.isOnActiveNode && nodeId != null && slot != null) {
            when (protocol) {
                NodeProtocol.MESHTASTIC -> {
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, slot), nodeId, channel.id, slot, name)
                    )
                    // The assignment is stored before sending, and the send result is not checked,
                    // so a missing protocol skips the write silently.
                    nodeManager.getProtocol(nodeId)?.meshtastic?.sendSetChannel(slot, name, psk, null)
                }
                // Unlike the other protocols, MeshCore stores no assignment here, and either
                // failure returns before the conversation is repointed.
                NodeProtocol.MESHCORE -> {
                    val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
                    if (meshcore == null) {
                        _writeError.value = "Connect a node on this network to change what it carries."
                        return false
                    }
                    // MeshCore needs a secret; an empty key stands in when none is given.
                    val ok = meshcore.sendSetChannel(slot, name, psk ?: ByteArray(16))
                    if (!ok) {
                        _writeError.value = "The node rejected the channel write."
                        return false
                    }
                }
                // For APRS the change is only recorded locally; nothing is sent to the node.
                NodeProtocol.APRS -> {
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, slot), nodeId, channel.id, slot, name)
                    )
                }
            }
        }
        val conversationId = channelRepository.repointNetworkConversation(networkId, channelId, channel.id)
        // This runs after the repoint, so it sees the conversation already on its new channel.
        channelRepository.deleteOrphans()
        row.conversationId?.let { replaceInOrder(it, conversationId) }
        return true
    }

    /** Put the channel of the row [rowId] on the target node, or take it off, as [on] says. */
    fun setOnNode(rowId: String, on: Boolean) {
        viewModelScope.launch {
            _writeError.value = null
            val row = snapshot().rows.firstOrNull { it.rowId == rowId } ?: return@launch
            val protocol = snapshot().network?.protocol ?: return@launch
            val channelId = row.channelId ?: return@launch
            val nodeId = targetNodeId()
            if (nodeId == null) {
                _writeError.value = "Connect a node on this network to change what it carries."
                return@launch
            }
            _isBusy.value = true
            try {
                if (on) {
                    val channel = channelRepository.getById(channelId) ?: return@launch
                    // If freeSlotOn gives null, liveSlotOn is tried; the error is shown only when
                    // both give null.
                    val slot = freeSlotOn(nodeId, protocol) ?: liveSlotOn(nodeId)
                    if (slot == null) {
                        _writeError.value = "No free channel slots on this node."
                        return@launch
                    }
                    putOnNode(nodeId, protocol, slot, channel.name, channel.psk)
                } else {
                    takeOffNode(nodeId, protocol, channelId)
                }
            } finally {
                _isBusy.value = false
            }
        }
    }
}
