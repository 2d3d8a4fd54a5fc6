package chat.ramble.domain.model

/**
 * One bar of a daily tally: [count] packets of [category] from the local day starting at
 * epoch [dayStartMs].
 */
data class PacketDayCount(
    val dayStartMs: Long,
    val category: PacketCategory,
    val count: Int,
)
