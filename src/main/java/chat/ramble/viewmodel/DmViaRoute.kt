/*
 * Chooses a DM's outgoing route: the contact's preferred candidate, else the first candidate; null
 * without a contact or candidates.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

internal fun dmViaRoute(contact: Contact?, candidates: List<ContactRouteCandidate>): ContactRouteCandidate? {
    contact ?: return null
    return preferredContactRoute(contact, candidates) ?: candidates.firstOrNull()
}
