package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol

/**
 * Hop label mapping for the given protocol, contacts and network presences.
 */
internal fun ContactDetailViewModel.hopLabels(
    protocol: NodeProtocol,
    contacts: List<Contact>,
    routeLearning: Map<String, ContactNetworkPresence>,
): Map<String, String> = hopLabelsFor(protocol, contacts, routeLearning)
