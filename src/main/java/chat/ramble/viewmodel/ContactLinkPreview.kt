package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

/**
 * Preview of a contact resolved from a link.
 */
data class ContactLinkPreview(
    val contact: Contact?,
    val alreadyKnown: Boolean,
    val error: String?,
    val keyChangedFrom: Contact? = null,
)
