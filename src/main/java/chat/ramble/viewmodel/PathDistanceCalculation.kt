/*
 * Turns path inputs into formatted per-hop and total distances for a received message, framing the
 * relay hop positions with the sender's and receiver's positions.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.formatRange
import chat.ramble.util.HopDistance

internal fun pathDistances(inputs: PathDistanceInputs, unit: DistanceUnit): PathDistances? {
    val message = inputs.message
    val contacts = inputs.contacts
    val positions = inputs.hops
    val selfContactId = inputs.myContactId
    val selfPosition = inputs.self
    // Only incoming messages with at least one hop position get distances.
    if (message == null || message.isOutgoing || positions.isEmpty()) return null
    val contactsById = contacts.associateBy { it.id }
    val sender = contactsById[message.fromContactId]?.position
    // The receiver is the self contact's position when known, otherwise the separate self
    // position.
    val receiver = selfContactId?.let {
        contactsById[it]?.position
    } ?: selfPosition?.position
    // With two hops the points are [sender, hop1, hop2, receiver], and unknown ends stay null.
    val hopPositions = listOf(sender) + positions + receiver
    // Legs are cut to one per relay hop.
    val legs = HopDistance.legRanges(hopPositions)
        .take(positions.size)
        .map { range -> range?.let { unit.formatRange(it) } }
    val total = HopDistance.totalRange(hopPositions)?.let { unit.formatRange(it) }
    return PathDistances(legs, total)
}
