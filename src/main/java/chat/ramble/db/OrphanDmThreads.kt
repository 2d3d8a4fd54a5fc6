/*
 * One result row: a contact id with nullable protocol, hex id and message times.
 */
package chat.ramble.db

data class OrphanDmThreads(
    val contactId: String,
    val protocol: String?,
    val toHexId: String?,
    val firstMessageMs: Long?,
    val lastMessageMs: Long?,
)
