/*
 * Builds a lookup from each presence's network id to a label fit for display.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Network

/**
 * Maps each presence row's network id to the network's display label, falling back to
 * the network id when the network is unknown or has no display label.
 */
internal fun ContactDetailViewModel.Companion.networkLabelsByPresenceId(
    presences: List<ContactNetworkPresence>,
    networks: List<Network>,
): Map<String, String> {
    // Indexing the networks once makes each presence lookup constant time; when network ids
    // repeat, the last network wins.
    val networksById = networks.associateBy { it.id }
    // Presences with the same network id collapse into one key with the same label.
    return presences.associate { row ->
        row.networkId to (networksById[row.networkId]?.displayLabel ?: row.networkId)
    }
}
