/*
 * Turns an optional channel into a flow of ChannelSlot values, rebuilt whenever assignments,
 * channels, connection slots or the network's active-node preference change; a null channel yields
 * a single null. The conversation and assignment are found by channel id, then one connection slot
 * is chosen and its node name and sync state are folded into the result.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.repository.AppStateKeys
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@Suppress("UNCHECKED_CAST")
internal suspend fun FlowCollector<Any?>.emitChannelFlow(channel: NetworkChannel?, model: ChatViewModel) {
    val flow = if (channel == null) flowOf(null) else combine(
        model.channelAssignmentRepository.observeAll(),
        model.channelRepository.observeAll(),
        model.nodeManager.slots,
        model.appStateRepository.observe(AppStateKeys.activeNode(channel.networkId)),
    ) { assignments, conversations, slots, activePref ->
        val conversation = conversations.firstOrNull { it.id == channel.id }
        val assignment = assignments.firstOrNull { it.channelId == channel.id }
        // Prefer the slot holding the assigned node; failing that, take any connected, non-syncing
        // slot on the same network.
        val slot = slots.firstOrNull { it.node?.networkId == channel.networkId && it.node?.id == assignment?.nodeId }
            ?: slots.firstOrNull { it.node?.networkId == channel.networkId && it.isConnected && !it.isSyncing }
        // A preference beginning with DISABLED_PREFIX counts as no selection.
        val selectedActiveNodeId = activePref?.takeUnless { it.startsWith(DISABLED_PREFIX) }
        val selectedNode = selectedActiveNodeId
            ?.let { selectedId -> slots.firstOrNull { it.node?.networkId == channel.networkId && it.node?.id == selectedId } }
        // A selected node wins for activeNetworkNode, but connection and sync fields always come
        // from the chosen slot, so with no slot the state is DISCONNECTED.
        ChatViewModel.ChannelSlot(
            conversation = if (slot != null) conversation?.copy(networkName = slot.node?.name, syncError = slot.syncError) else conversation,
            activeNetworkNode = (selectedNode ?: slot)?.node,
            nodeConnectionState = slot?.connectionState ?: ConnectionState.DISCONNECTED,
            isSyncingChannels = slot?.isSyncing == true,
            syncError = slot?.syncError,
            assignment = assignment,
        )
    }
    emitAll(flow)
}
