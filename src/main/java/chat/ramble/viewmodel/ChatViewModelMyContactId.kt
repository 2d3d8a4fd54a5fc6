/*
 * Picks the node that stands for the user in a chat and returns its hex id and protocol, or null
 * when no node fits.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol

internal fun myContactId(
    slot: ChatViewModel.ChannelSlot?,
    contact: Contact?,
    list: List<ConnectionSlot>,
): Pair<String, NodeProtocol>? {
    // Falls back in order: the channel slot's assigned node, then the contact's last DM node, then
    // the first connected slot's node.
    val nodeId = slot?.assignment?.nodeId
        ?: contact?.lastDmNodeId
        ?: list.firstOrNull { it.isConnected }?.node?.id
    val node = nodeId?.let { id -> list.firstOrNull { it.node?.id == id }?.node }
    // Gives null when the chosen id matches no slot in the list or the node's hex id is empty.
    return node?.takeIf { it.hexId.isNotEmpty() }?.let { it.hexId to it.protocol }
}
