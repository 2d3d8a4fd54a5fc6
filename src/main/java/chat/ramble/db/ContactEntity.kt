package chat.ramble.db

/**
 * One row per known peer. Flag columns (isMessagable, isFavorite, isBlocked,
 * signsPackets, isMuted) are stored as Long values.
 */
data class ContactEntity(
    val id: String,
    val publicKey: ByteArray?,
    val hexUserId: String,
    val shortName: String?,
    val longName: String?,
    val hardwareModel: String?,
    val role: String,
    val protocol: String,
    val isMessagable: Long,
    /** Null if no position is known. */
    val positionLat: Double?,
    val positionLon: Double?,
    val positionUpdatedMs: Long?,
    val isFavorite: Long,
    val isBlocked: Long,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val lastDmNetworkId: String?,
    val lastDmNodeId: String?,
    val signsPackets: Long,
    val statusMessage: String?,
    val statusMessageUpdatedMs: Long?,
    val shortNameHint: String?,
    val aprsSymbol: String?,
    val aprsComment: String?,
    val aprsPhg: String?,
    val isMuted: Long,
)
