/*
 * Adds a channel for the chat's current node and then asks for navigation to the resulting network
 * channel, branching on MeshCore, Meshtastic or APRS. Each branch reads the node id and connection
 * state from nodeSlotInfo and picks the first slot index not already used by stored channel
 * assignments. Failures are reported as user-facing strings on _addChannelErrors.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.util.HexCodec
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val nodeRepository: NodeRepository,
    private val pendingChatNavigation: PendingChatNavigation,
) : BaseViewModel() {

    private val channel: StateFlow<ChannelSlot?>
    private val nodeSlotInfo: StateFlow<NodeSlotInfo>
    val isConnected: StateFlow<Boolean>
    /**
     * One extra buffer slot lets an error emit return without waiting on a slow collector.
     */
    private val _addChannelErrors = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun confirmAddChannel(prompt: AddChannelPrompt) {
        viewModelScope.launch {
            val info = nodeSlotInfo.value
            val nodeId = info.nodeId
            // Key text that doesn't decode as hex ends the request without emitting any error.
            val key = HexCodec.decodeOrNull(prompt.keyHex) ?: return@launch
            when (prompt.protocol) {
                NodeProtocol.MESHCORE -> {
                    val mc = nodeId?.let { nodeManager.getProtocol(it)?.meshcore }
                    if (mc == null || nodeId == null || !info.isConnected) {
                        _addChannelErrors.emit("Connect a MeshCore node to add channels.")
                        return@launch
                    }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // Takes the lowest index below maxGroupChannels that has no stored assignment,
                    // so used {0,1} with 4 slots gives 2. liveSlotFor is asked only when every
                    // index in that range is taken.
                    val free = (0 until mc.maxGroupChannels).firstOrNull { it !in usedFromDb }
                        ?: liveSlotFor(nodeId, usedFromDb)
                    if (free == null) { _addChannelErrors.emit("No free channel slots on this node."); return@launch }
                    // The node write comes before anything is persisted, so a rejected write
                    // leaves no channel record behind. This branch creates the channel but stores
                    // no assignment itself.
                    if (!mc.sendSetChannel(free, prompt.name, key)) {
                        _addChannelErrors.emit("The node rejected the channel write."); return@launch
                    }
                    // A node with no network id ends here without an error, even though the node
                    // write already succeeded.
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    val channel = channelRepository.findOrCreate(NodeProtocol.MESHCORE, prompt.name, key)
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), channelId = null)
                }
                NodeProtocol.MESHTASTIC -> {
                    val mt = nodeId?.let { nodeManager.getProtocol(it)?.meshtastic }
                    if (mt == null || nodeId == null || !info.isConnected) {
                        _addChannelErrors.emit("Connect a Meshtastic node to add channels.")
                        return@launch
                    }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // The slot search starts at 1, so index 0 is never handed out. Used {0,1,2}
                    // with 8 slots gives 3.
                    val maxChannels = if (nodeManager.watchesChannels(nodeId)) 64 else 8
                    val free = (1 until maxChannels).firstOrNull { it !in usedFromDb }
                        ?: liveSlotFor(nodeId, usedFromDb)
                    if (free == null) { _addChannelErrors.emit("No free channel slots on this node."); return@launch }
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    val channel = channelRepository.findOrCreate(NodeProtocol.MESHTASTIC, prompt.name, key)
                    // Unlike MeshCore, the assignment, network link and orphan cleanup are all
                    // stored before the node write. The boolean result of sendSetChannel is
                    // ignored.
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, free), nodeId, channel.id, free, localName = prompt.name),
                    )
                    networkChannelRepository.findOrCreate(networkId, channel.id)
                    channelRepository.deleteOrphans()
                    mt.sendSetChannel(free, prompt.name, key)
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), channelId = null)
                }
                NodeProtocol.APRS -> {
                    // APRS needs only a node id, not a live connection, and its channels carry no
                    // key.
                    if (nodeId == null) { _addChannelErrors.emit("Add an APRS node to this network to join channels."); return@launch }
                    val usedFromDb = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
                    // The search starts at 3 and has no upper bound, so it always finds an index:
                    // used {3,4} gives 5.
                    val free = generateSequence(3) { it + 1 }
                        .first { it !in usedFromDb }
                    val networkId = nodeRepository.getById(nodeId)?.networkId ?: return@launch
                    // Strips one leading '#' and adds one back, so "ops" and "#ops" both become
                    // "#ops", while "##ops" stays "##ops".
                    val name = "#" + prompt.name.removePrefix("#")
                    val channel = channelRepository.findOrCreate(NodeProtocol.APRS, name, null)
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, free), nodeId, channel.id, free, localName = name),
                    )
                    networkChannelRepository.findOrCreate(networkId, channel.id)
                    pendingChatNavigation.request(NetworkChannel.idFor(networkId, channel.id), channelId = null)
                }
            }
        }
    }
}
