/*
 * Chooses which contacts appear on the channel-map layer for one network, then passes that id set,
 * the full contact list and the time to channelMapNodes to build the nodes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.channelMapNodes

/**
 * The nodes plotted on the channel-map layer: [extraIds] plus the positioned contacts
 * that belong to [networkId], the latter only when a network is given.
 *
 * [networkIdsByContact] maps a contact id to the ids of the networks it belongs to.
 */
internal fun networkMapNodes(
    extraIds: Set<String>,
    contacts: List<Contact>,
    networkId: String?,
    networkIdsByContact: Map<String, Set<String>>,
    time: Long,
): List<ChannelMapNode> {
    // A contact counts only with a position and networkId among its networks; one absent from
    // networkIdsByContact counts as no member.
    val advertised = if (networkId == null) emptySet<String>() else contacts
        .filter { it.position != null && networkIdsByContact[it.id]?.contains(networkId) == true }
        .map(Contact::id).toSet()
    return channelMapNodes(extraIds + advertised, contacts, time)
}
