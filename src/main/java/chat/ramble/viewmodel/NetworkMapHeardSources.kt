/*
 * Prepares the inputs for the heard paths and pulses. buildSources bundles messages, activities,
 * contacts and the self contact into Sources. liveForChannelHeard then hands those fields, with
 * presence, fingerprints and a timestamp, to channelHeard.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.channelHeard

/**
 * Gathers the sources for the map. This node's own contact is found by hex, ignoring case.
 * When a position is known, the contact is moved to it.
 */
private fun buildSources(
    selfHex: String,
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    selfPosition: GeoPosition?,
): NetworkMapViewModel.Sources {
    // The first matching contact wins. If none matches, self stays null even when selfPosition is
    // known, because the copy runs only through the safe call.
    val selfContact = contacts
        .firstOrNull { it.hexUserId.equals(selfHex, ignoreCase = true) }
        .let { contact -> if (selfPosition != null) contact?.copy(position = selfPosition) else contact }
    // The contacts list is passed unchanged, so only the separate self field carries selfPosition.
    return NetworkMapViewModel.Sources(
        messages,
        activities,
        contacts,
        selfContact,
    )
}

/**
 * Builds the heard paths and pulses from the gathered sources, the contact presence and the
 * relay byte fingerprints.
 */
private fun liveForChannelHeard(
    sources: NetworkMapViewModel.Sources,
    contactPresence: Map<String, ContactNetworkPresence>,
    incomingFingerprints: Map<String, RelayByteFingerprint>,
    heardNowMs: Long,
): ChannelHeard = channelHeard(
    sources.messages,
    sources.activities,
    sources.contacts,
    sources.self,
    contactPresence,
    incomingFingerprints,
    heardNowMs,
)
