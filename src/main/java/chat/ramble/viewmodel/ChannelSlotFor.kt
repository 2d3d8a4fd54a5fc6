/*
 * Resolves which channel assignment a network conversation should use and pairs it with the
 * conversation's channel. Assignments are kept only when their node sits in a slot on the
 * conversation's network, then ordered with ON_NODE_FIRST before one is picked.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NetworkChannel

internal suspend fun channelSlotFor(
    conversation: NetworkChannel,
    allAssignments: List<ChannelAssignment>,
    channels: List<Channel>,
    slots: List<ConnectionSlot>,
    nodeId: String?,
): ChatViewModel.ChannelSlot? {
    // With no matching channel there is no slot at all, even if assignments exist.
    val channel = channels.firstOrNull { it.id == conversation.channelId } ?: return null
    // Nodes without a slot are dropped, so their assignments never pass the filter; if an id
    // appears in several slots, the last slot's node wins.
    val slotsByNodeId = slots.mapNotNull { it.node }.associateBy { it.id }
    val assignments =
        allAssignments
            .filter {
                it.channelId == conversation.channelId &&
                    slotsByNodeId[it.nodeId]?.networkId == conversation.networkId
            }
            .sortedWith(ChannelAssignment.ON_NODE_FIRST)

    // Prefer the given node, then the first assignment whose node has no connected slot, then any.
    val targetAssignment = assignments.firstOrNull { it.nodeId == nodeId }
        ?: assignments.firstOrNull { assignment ->
            slots.none { it.node?.id == assignment.nodeId && it.isConnected }
        }
        ?: assignments.firstOrNull()

    // targetAssignment is null when nothing passed the filter, for example when no slot holds a
    // node on the conversation's network.
    return ChatViewModel.ChannelSlot(conversation, targetAssignment, channel)
}
