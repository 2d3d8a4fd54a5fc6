package chat.ramble.db

/**
 * Link between a contact and a group, with the time it was made.
 */
data class ContactLinkEntity(
    val contactId: String,
    val groupId: String,
    val linkedMs: Long,
)
