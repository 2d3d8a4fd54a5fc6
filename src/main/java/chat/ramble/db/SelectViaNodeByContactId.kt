/*
 * Pairs a contact id with a via node id, which may be null.
 */
package chat.ramble.db

data class SelectViaNodeByContactId(
    val contactId: String,
    val viaNodeId: String?,
)
