/*
 * Finds the local node behind the message context's network slot and pairs its hex id with its
 * protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.NodeProtocol

/**
 * Resolves the local node's hex id and protocol from the slot whose node id matches
 * the context's second element. Returns null when there is no context, no matching
 * slot, or the node's hex id is empty.
 */
internal fun ContactDetailViewModel.Companion.myContactId(
    context: Pair<String, String>?,
    slots: List<ConnectionSlot>,
): Pair<String, NodeProtocol?>? {
    // firstOrNull picks the earliest slot with that node id; a slot without a node never matches.
    val network = context?.let { ctx -> slots.firstOrNull { it.node?.id == ctx.second }?.node }
    // An empty hex id counts as no identity, so callers never receive a blank id.
    return network?.takeIf { it.hexId.isNotEmpty() }?.let { it.hexId to it.protocol }
}
