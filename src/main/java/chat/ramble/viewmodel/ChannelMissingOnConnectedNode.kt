package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

// True when the channel's network has ready connected nodes but none of them is the assigned node.
internal suspend fun channelMissingOnConnectedNode(
    slot: ChatViewModel.ChannelSlot?,
    connectionSlots: List<ConnectionSlot>,
): Boolean {
    // No slot, or a conversation without a network id, is never reported as missing.
    val channel = slot ?: return false
    val networkId = channel.conversation?.networkId ?: return false
    val networkSlots = connectionSlots.filter {
        it.isConnected && !it.isSyncing && it.node?.networkId == networkId
    }
    // With no ready node on the network there is nothing to compare against, so the result is
    // false.
    if (networkSlots.isEmpty()) return false
    val assignedNodeId = channel.assignment?.nodeId
    // A missing assignment makes assignedNodeId null, which no node id matches, so the result is
    // then true.
    return networkSlots.none { it.node?.id == assignedNodeId }
}
