/*
 * Copies a position-history row into a PositionSample, narrowing the stored Long coordinates to
 * Int.
 */
package chat.ramble.persistence

import chat.ramble.db.PositionHistoryEntity
import chat.ramble.domain.model.PositionSample

internal fun PositionHistoryEntity.toSample(): PositionSample =
    PositionSample(
        contactId = contactId,
        firstSeenMs = firstSeenMs,
        lastSeenMs = lastSeenMs,
        latitudeE7 = latitudeE7.toInt(),
        longitudeE7 = longitudeE7.toInt(),
    )
