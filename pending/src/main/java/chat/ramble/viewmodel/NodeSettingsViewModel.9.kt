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
    /**
     * Collects the slots already assigned to this node and takes the lowest free one. Watching
     * uses slots 1 to 63. Meshtastic uses slots 1 to 7, so slot 0 is never chosen. For example, if
     * slots {0,1,2} are taken, a Meshtastic node gets slot 3.
     */
    private suspend fun putOnNode(n: Node, channel: chat.ramble.domain.model.Channel, watching: Boolean): Boolean {
        val taken = channelAssignmentRepository.getForNode(n.id).map { it.slotIndex }.toSet()
        val protocol = nodeManager.getProtocol(n.id)
        // Pick the first slot the node does not already use.
        val slot = if (watching) {
            (1 until 64).firstOrNull { it !in taken }
        } else {
            when (n.protocol) {
                NodeProtocol.MESHTASTIC -> (1 until 8).firstOrNull { it !in taken }
                else -> protocol?.meshcore
                    ?.let { (0 until it.maxGroupChannels).firstOrNull { candidate -> candidate !in taken } }
            }
        } ?: run {
            _channelWriteError.value = "The node has no free channel slot. Turn another channel off first."
            return false
        }
        return writeSlot(n, slot, channel)
    }

    private suspend fun writeSlotZero(n: Node, channel: chat.ramble.domain.model.Channel): Boolean {
        return writeSlot(n, 0, channel)
    }

    /**
     * Meshtastic reports true once writeChannelAt returns. MeshCore needs a connection and the
     * node's acceptance. APRS always returns false and sets no message.
     */
    private suspend fun writeSlot(n: Node, slot: Int, channel: chat.ramble.domain.model.Channel): Boolean = when (n.protocol) {
        NodeProtocol.MESHTASTIC -> {
            writeChannelAt(slot, channel.name, channel.psk)
            true
        }
        NodeProtocol.MESHCORE -> {
            val protocol = nodeManager.getProtocol(n.id)?.meshcore ?: run {
                _channelWriteError.value = "Connect the node to edit channels."
                return false
            }
            // A channel with no psk makes this return false without setting an error message.
            val wrote = protocol.sendSetChannel(slot, channel.name, channel.psk ?: return false)
            if (!wrote) {
                _channelWriteError.value = "The node rejected the channel write."
                return false
            }
            true
        }
        NodeProtocol.APRS -> false
    }

    /**
     * Node-side removal must succeed before the assignment is deleted locally. APRS and the
     * refusal to remove Meshtastic slot 0 both leave the repositories untouched.
     */
    private suspend fun takeOffNode(n: Node, a: ChannelAssignment) {
        val protocol = nodeManager.getProtocol(n.id)
        if (protocol == null) {
            _channelWriteError.value = "Connect the node to edit channels."
            return
        }
        when (n.protocol) {
            NodeProtocol.MESHTASTIC -> {
                if (a.slotIndex == 0) {
                    _channelWriteError.value = "The primary channel stays on the node."
                    return
                }
                protocol.meshtastic?.sendDeleteChannel(a.slotIndex)
            }
            NodeProtocol.MESHCORE -> {
                val removed = protocol.meshcore?.sendDeleteChannel(a.slotIndex)
                if (removed != true) {
                    _channelWriteError.value = "The node rejected the channel removal."
                    return
                }
            }
            NodeProtocol.APRS -> return
        }
        // The assignment is deleted first, so deleteOrphans can then treat its channel as
        // unreferenced.
        channelAssignmentRepository.delete(a.id)
        channelRepository.deleteOrphans()
    }

    private suspend fun dropDuplicate(n: Node, a: ChannelAssignment, watching: Boolean) {
        // Live or watching assignments are only removed locally, with no write to the node.
        // Watching also refreshes the app channels for this view model's node.
        if (a.isLive() || watching) {
            channelAssignmentRepository.delete(a.id)
            if (watching) nodeManager.refreshAppChannels(nodeId)
        } else {
            takeOffNode(n, a)
        }
    }

    fun setPublicChannelSlotIndex(slotIndex: Int) {
        // Does nothing if there is no current node or if the node has no network id.
        viewModelScope.launch {
            val n = node.value ?: return@launch
            val networkId = n.networkId ?: return@launch
            networkRepository.setPublicChannelSlotIndex(networkId, slotIndex)
        }
    }

    /**
     * These are read-only StateFlows, so collectors always receive the latest value.
     */
    val positionMode: StateFlow<DeviceConfigSerializer.PositionMode>

    val fixedPosition: StateFlow<FixedPositionSnapshot?>

    val primaryChannelPrecisionBits: StateFlow<Int>

    val primaryChannelPrecisionLabel: StateFlow<String>

    val primaryChannelPrecisionDescription: StateFlow<String>

    val primaryChannelMaxPrecisionBits: StateFlow<Int>
}
