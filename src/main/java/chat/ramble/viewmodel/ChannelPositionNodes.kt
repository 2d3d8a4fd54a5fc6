/*
 * Builds map nodes from the union of heard ids and relay ids, so an id in both appears once; tick
 * is passed through unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.channelMapNodes

internal suspend fun channelPositionNodes(
    heardIds: Set<String>,
    contacts: List<Contact>,
    relayIds: Set<String>,
    tick: Long,
): List<ChannelMapNode> = channelMapNodes(
    heardIds + relayIds,
    contacts,
    tick,
)
