package chat.ramble.domain.model

/**
 * Pairs a [Contact] with its [ContactNetworkPresence].
 */
data class ContactWithPresence(
    val contact: Contact,
    val presence: ContactNetworkPresence,
)
