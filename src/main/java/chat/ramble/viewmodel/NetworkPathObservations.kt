/*
 * Picks a single network id for path observations, and only for MeshCore contacts.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol

/**
 * Returns the first presence row's network id for a MeshCore contact; null for any
 * other protocol or when there is no presence row.
 */
private fun ContactDetailViewModel.Companion.networkPathObservations(
    contact: Contact?,
    networkPresences: List<ContactNetworkPresence>,
): String? {
    // A null contact also returns null, because its protocol reads as null.
    if (contact?.protocol != NodeProtocol.MESHCORE) return null
    // The order of the presence list decides which network is chosen; an empty list gives null.
    return networkPresences.firstOrNull()?.networkId
}
