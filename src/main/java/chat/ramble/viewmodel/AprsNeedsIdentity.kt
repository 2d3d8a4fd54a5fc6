/*
 * Decides whether an APRS node still needs a station identity, using the connection slots to find
 * the node's network id.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsStationIdentity
import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.NodeProtocol

/**
 * Whether an APRS slot has no saved station identity for its node's networkId.
 * Returns false for non-APRS slots.
 */
internal suspend fun aprsNeedsIdentity(
    info: ChatViewModel.NodeSlotInfo,
    slots: List<ConnectionSlot>,
    identities: Map<String, AprsStationIdentity>,
): Boolean {
    if (info.protocol != NodeProtocol.APRS) return false
    val networkId = slots.firstOrNull { it.node?.id == info.nodeId }?.node?.networkId
    // A node held by no slot, or one without a networkId, counts as needing an identity, and the
    // identities map is not consulted.
    return networkId == null || identities[networkId] == null
}
