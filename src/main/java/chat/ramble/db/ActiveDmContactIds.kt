/*
 * Pairs a DM contact id with an optional last-message time in milliseconds.
 */
package chat.ramble.db

data class ActiveDmContactIds(
    val dmContactId: String,
    val lastMessageMs: Long?,
)
