/*
 * Returns the map keys whose sets contain the selected node's network id, or null when there is no
 * node or network.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node

private fun restrictToContactIds(
    selectedNode: Node?,
    contactIdsByNetworkId: Map<String, Set<String>>,
): Set<String>? {
    val networkId = selectedNode?.network?.id ?: return null
    return contactIdsByNetworkId.asSequence()
            .filter { (_, contactIds) -> networkId in contactIds }
            .map { (participantId) -> participantId }
            .toSet()
}
