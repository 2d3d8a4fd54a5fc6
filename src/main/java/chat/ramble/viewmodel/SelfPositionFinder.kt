/*
 * Resolves our own node with the same fallback chain as the hex lookup, then packs its hex id,
 * protocol and fixed E7 coordinates into a SelfNodeRef.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact

// Find the SelfNodeRef for our own node from the connection slots.
internal suspend fun findSelfPosition(
    slot: ChatViewModel.ChannelSlot?,
    contact: Contact?,
    slots: List<ConnectionSlot>,
): ChatViewModel.SelfNodeRef? {
    val selfNodeId = slot?.assignment?.nodeId
        ?: contact?.lastDmNodeId
        ?: slots.firstOrNull { it.isConnected }?.node?.id
    // The let skips the search when no id was found, so a slot with no node cannot match a null
    // id.
    val selfNode = selfNodeId?.let { targetId ->
        slots.find { it.node?.id == targetId }?.node
    }
    // A missing node and an empty hex id both give null, so this function never returns a ref
    // without a hex id.
    if (selfNode == null || selfNode.hexId.isEmpty()) return null
    return ChatViewModel.SelfNodeRef(
        selfNode.hexId,
        selfNode.protocol,
        selfNode.fixedLatitudeE7,
        selfNode.fixedLongitudeE7,
    )
}
