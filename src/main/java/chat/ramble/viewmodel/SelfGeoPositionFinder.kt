/*
 * Picks the user's position from the nodes in the current slots and returns null when neither step
 * of the resolution order yields one.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.SelfPosition

/**
 * Finds the current user's geographic position.
 *
 * Resolution order:
 * 1. Contact whose hex user ID matches a connected node's hex ID → Contact.position
 * 2. Connected node fixed lat/lng
 */
class SelfGeoPositionFinder {

    operator fun invoke(
        slots: List<ConnectionSlot>,
        contacts: List<Contact>,
    ): GeoPosition? {
        val nodes = slots.mapNotNull { it.node }
        // Both sides are lowercased, so IDs match regardless of case. Empty node IDs are dropped,
        // so a contact with an empty hexUserId never matches.
        val nodeIds = nodes.map { it.hexId.lowercase() }.filter { it.isNotEmpty() }.toSet()

        // The first matching contact in list order wins, and matches without a position are
        // skipped.
        contacts
            .firstOrNull { it.hexUserId.lowercase() in nodeIds && it.position != null }
            ?.position
            ?.let { return it }

        // Nodes are tried in slot order, and the first whose fixed values SelfPosition.fromFixed
        // turns into a position wins.
        return nodes.firstNotNullOfOrNull { SelfPosition.fromFixed(it.fixedLatitudeE7, it.fixedLongitudeE7)?.position }
    }
}
