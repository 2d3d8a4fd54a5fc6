/*
 * One row: a per-contact count for a category on a day start.
 */
package chat.ramble.db

data class PacketCountDailyEntity(
    val contactId: String,
    val dayStartMs: Long,
    val category: String,
    val count: Long,
)
