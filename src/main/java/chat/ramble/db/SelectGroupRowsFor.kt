/*
 * Holds one result row pairing a contact id with a group id.
 */
package chat.ramble.db

data class SelectGroupRowsFor(
    public val contactId: String,
    public val groupId: String,
)
