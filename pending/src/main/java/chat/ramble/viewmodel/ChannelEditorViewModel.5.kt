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

    companion object

    /**
     * Holds the last failure message. Every path that returns false sets it first, and nothing
     * here resets it to null.
     */
    private val _writeError = MutableStateFlow<String?>(null)

    /* ───────── write to node ───────── */

    private suspend fun putOnNode(
        nodeId: String,
        protocol: NodeProtocol,
        slot: Int,
        name: String,
        psk: ByteArray?,
    ): Boolean {
        // Null means the node is not connected, which each radio branch turns into the same
        // message.
        val connected = nodeManager.getProtocol(nodeId)
        return when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                val meshtastic = connected?.meshtastic
                if (meshtastic == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                // For Meshtastic the local records are written before the command is sent, and the
                // result of sendSetChannel is not checked.
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                channelAssignmentRepository.upsert(
                    ChannelAssignment(
                        id = ChannelAssignment.idFor(nodeId, slot),
                        nodeId = nodeId,
                        channelId = channel.id,
                        slotIndex = slot,
                        name = name,
                    ),
                )
                networkChannelRepository.findOrCreate(networkId, channel.id)
                // Runs after the upsert, which may have replaced another channel in this slot, so
                // that channel can be pruned if nothing else references it.
                channelRepository.deleteOrphans()
                meshtastic.sendSetChannel(slot, name, psk, null)
                true
            }
            NodeProtocol.MESHCORE -> {
                val meshcore = connected?.meshcore
                if (meshcore == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                // Without a key, an all-zero 16-byte secret is written to the node.
                val secret = psk ?: ByteArray(16)
                // MeshCore reports whether the write succeeded. Local records are created only
                // after the node accepts it, so a rejection leaves the repositories unchanged.
                if (!meshcore.sendSetChannel(slot, name, secret)) {
                    _writeError.value = "The node rejected the channel write."
                    return false
                }
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                networkChannelRepository.findOrCreate(networkId, channel.id)
                true
            }
            // No connection is needed here, so the change is purely local.
            NodeProtocol.APRS -> {
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                channelAssignmentRepository.upsert(
                    ChannelAssignment(
                        id = ChannelAssignment.idFor(nodeId, slot),
                        nodeId = nodeId,
                        channelId = channel.id,
                        slotIndex = slot,
                        name = name,
                    ),
                )
                networkChannelRepository.findOrCreate(networkId, channel.id)
                channelRepository.deleteOrphans()
                true
            }
        }
    }

    private suspend fun takeOffNode(
        nodeId: String,
        protocol: NodeProtocol,
        channelId: String,
    ): Boolean {
        // Finds the slot holding this channel. If the node has no assignment for it, there is
        // nothing to remove and the call counts as success.
        val assignment = channelAssignmentRepository.getForNode(nodeId)
            .firstOrNull { it.channelId == channelId } ?: return true
        val connected = nodeManager.getProtocol(nodeId)
        when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                // Slot 0 cannot be removed. This check runs before the connection test, so its
                // message wins even when the node is offline.
                if (assignment.slotIndex == 0) {
                    _writeError.value = "The primary channel is always on this node."
                    return false
                }
                val meshtastic = connected?.meshtastic
                if (meshtastic == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                meshtastic.sendDeleteChannel(assignment.slotIndex)
            }
            NodeProtocol.MESHCORE -> {
                val meshcore = connected?.meshcore
                if (meshcore == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                if (!meshcore.sendDeleteChannel(assignment.slotIndex)) {
                    _writeError.value = "The node rejected the channel removal."
                    return false
                }
            }
            NodeProtocol.APRS -> Unit
        }
        // Reached only after the node accepted the removal, or with no node call for APRS. The
        // assignment is deleted before deleteOrphans so the channel can be seen as unreferenced.
        channelAssignmentRepository.delete(assignment.id)
        channelRepository.deleteOrphans()
        return true
    }

}
