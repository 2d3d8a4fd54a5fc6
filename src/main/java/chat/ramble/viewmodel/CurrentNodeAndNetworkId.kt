/*
 * Picks the node and network a conversation is routed through by resolving the node first and then
 * looking up its network among the same operator slots.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact

/**
 * The (nodeId, networkId) the conversation should reference right now.
 *
 * `null` when no node can be picked, or when the picked node's network
 * is unknown.
 *
 * - `nodeId`  — which node will carry the DM. Prefer the slot's
 *   current assignment; else fall back to the contact's `lastDmNodeId` when
 *   it's still connected; else fall through to any connected node.
 * - `networkId` — the network of the first slot whose `node` matches the
 *   picked `nodeId`.
 */
internal fun currentNodeAndNetworkId(slot: ChatViewModel.ChannelSlot?, contact: Contact?, operatorSlots: List<ConnectionSlot>): Pair<String, String>? {
    val nodeId = slot?.assignment?.nodeId
        ?: (contact?.lastDmNodeId
            ?.takeIf { nodeId -> operatorSlots.any { it.node?.id == nodeId && it.isConnected } })
        ?: operatorSlots.firstOrNull { it.isConnected }?.node?.id
    // The network lookup does not require the matching slot to be connected, so a slot-assigned
    // node that is offline still yields its network.
    val networkId = nodeId?.let { picked ->
        operatorSlots.firstOrNull { it.node?.id == picked }?.node?.network?.id
    }
    // A picked node with no matching slot, or whose slot has no network, gives null rather than a
    // half-filled pair.
    return if (nodeId == null || networkId == null) null else nodeId to networkId
}
