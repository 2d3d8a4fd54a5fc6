/*
 * Converts a stored waypoint row into the domain Waypoint model used by the rest of the app.
 */
package chat.ramble.persistence

import chat.ramble.db.WaypointEntity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Waypoint

/**
 * An unrecognised protocol string falls back to APRS instead of throwing, and any nonzero
 * isDeleted counts as deleted.
 */
internal fun WaypointEntity.toWaypoint(): Waypoint =
    Waypoint(
        id = id,
        networkId = networkId,
        protocol = runCatching { NodeProtocol.valueOf(protocol) }.getOrDefault(NodeProtocol.APRS),
        name = name,
        description = description,
        latitude = latitude,
        longitude = longitude,
        icon = icon,
        ownerContactId = ownerContactId,
        expiresMs = expiresMs,
        lockedToContactId = lockedToContactId,
        isDeleted = isDeleted != 0L,
        updatedMs = updatedMs,
    )
