/*
 * Builds DM route candidates by passing the contact's network presences and the static slots
 * unchanged to contactRouteCandidates.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ContactNetworkPresence

internal fun dmRouteCandidates(contactPresences: List<ContactNetworkPresence>, staticSlots: List<ConnectionSlot>): List<ContactRouteCandidate> = contactRouteCandidates(contactPresences, staticSlots)
