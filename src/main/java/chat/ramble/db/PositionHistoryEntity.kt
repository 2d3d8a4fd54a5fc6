package chat.ramble.db

/**
 * One contiguous span during which a contact was observed at a particular
 * lat/lon. Coordinates are stored as E7 lat/lon (degrees × 10^7).
 */
data class PositionHistoryEntity(
    val contactId: String,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val latitudeE7: Long,
    val longitudeE7: Long,
)
