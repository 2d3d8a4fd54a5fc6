/*
 * Decides whether path segment observations apply to a contact. When they do, it delegates to
 * inboundSegmentsThrough with the contact's hex id and protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.inboundSegmentsThrough

/**
 * Returns the inbound segments of [directPaths] that pass through
 * [thisContact] when it is a MeshCore repeater; an empty list otherwise.
 */
internal class SegmentPathObservationsAction {
    /**
     * Holds no state; the result depends only on the two arguments.
     */
    operator fun invoke(
        thisContact: Contact?,
        directPaths: List<TimestampedPath>,
    ): List<TimestampedPath> {
        // A null contact yields an empty list without looking at the paths.
        if (thisContact == null) {
            return emptyList()
        }

        // Segment matching only applies to MeshCore repeaters.
        if (thisContact.protocol != NodeProtocol.MESHCORE) {
            return emptyList()
        }

        // Companions and any other non-repeater MeshCore role also get an empty list.
        if (thisContact.role != ContactRole.REPEATER) {
            return emptyList()
        }

        // By this point the protocol passed is always MESHCORE.
        return inboundSegmentsThrough(directPaths, thisContact.hexUserId, thisContact.protocol)
    }
}
