/*
 * Works out our own node's id through a fallback chain, finds that node among the connection slots
 * and returns its hex id, or null.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact

// Find the device hex string for our own node.
internal suspend fun findSelfHex(
    slot: ChatViewModel.ChannelSlot?,
    contact: Contact?,
    slots: List<ConnectionSlot>,
): String? {
    // The channel's assigned node wins over the contact's last DM node, which wins over the first
    // connected slot.
    val selfNodeId = slot?.assignment?.nodeId
        ?: contact?.lastDmNodeId
        ?: slots.firstOrNull { it.isConnected }?.node?.id
    val selfNode = slots.find { it.node?.id == selfNodeId }?.node
    // An empty hex id counts as missing.
    return selfNode?.hexId?.takeIf { it.isNotEmpty() }
}
