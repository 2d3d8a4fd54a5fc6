package chat.ramble.util

import chat.ramble.domain.model.Contact

/**
 * A URL extracted from a message body, paired with the [contact] it
 * resolves to.
 */
data class MessageContactLink(val url: String, val contact: Contact)
