package chat.ramble.domain.model

/**
 * A DM thread identified by [contactId], with its protocol and hex id when known and the
 * times of its first and last messages.
 */
data class OrphanDmThread(
    val contactId: String,
    val protocol: NodeProtocol?,
    val toHexId: String?,
    val firstMessageMs: Long,
    val lastMessageMs: Long,
)
