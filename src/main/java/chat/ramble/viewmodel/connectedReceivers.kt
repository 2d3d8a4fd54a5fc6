/*
 * Turns the connected slots into node-id triples, dropping slots that lack a node or network and
 * optionally keeping one network.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

/**
 * The connected links as `(nodeId, networkId, hexId)` triples. A slot without a node
 * or without a network id is skipped; a non-null [networkId] keeps only the links on
 * that network.
 */
internal fun connectedReceivers(
    slots: List<ConnectionSlot>,
    networkId: String?,
): List<Triple<String, String, String>> = slots.filter { it.isConnected }.mapNotNull { slot ->
    val node = slot.node ?: return@mapNotNull null
    val nid = node.network?.id ?: return@mapNotNull null
    // A null networkId applies no filter, so links on every network are returned.
    if (networkId != null && nid != networkId) return@mapNotNull null
    Triple(node.id, nid, node.hexId)
}
