package chat.ramble.viewmodel

/** One row of the diagnostic packet feed. */
data class PacketFeedRow(
    val id: Long,
    val time: String,
    val nodeLabel: String,
    val summary: String?,
    val rawHex: String?,
    val sizeBytes: Int,
)
