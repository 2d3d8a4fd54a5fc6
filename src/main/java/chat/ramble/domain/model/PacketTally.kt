package chat.ramble.domain.model

/**
 * Minimal record of packet activity: only WHO (a [contactId]) and WHAT ([category]),
 * with no payload. [timestampMs] is kept raw so day buckets can be computed in the
 * viewer's local timezone at read time.
 */
data class PacketTally(
    val contactId: String,
    val category: PacketCategory,
    val timestampMs: Long,
)
