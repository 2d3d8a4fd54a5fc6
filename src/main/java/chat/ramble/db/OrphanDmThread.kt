/*
 * Carries one thread summary row in which every field, including both message timestamps, is
 * nullable.
 */
package chat.ramble.db

data class OrphanDmThread(
    val contactId: String?,
    val protocol: String?,
    val toHexId: String?,
    val firstMessageMs: Long?,
    val lastMessageMs: Long?,
)
