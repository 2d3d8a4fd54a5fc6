package chat.ramble.domain.model

/** One stored dwell of a contact at one spot, from its first to its last matching fix. */
data class PositionSample(
    val contactId: String,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val latitudeE7: Int,
    val longitudeE7: Int,
)
