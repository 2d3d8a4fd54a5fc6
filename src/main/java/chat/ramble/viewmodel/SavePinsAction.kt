/*
 * Writes one contact's pin set for a single pin type through the repository, reading the contact
 * id from the view model when invoked.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PinType
import chat.ramble.domain.repository.ContactPinRepository

/**
 * Replaces the pins of [type] for this contact with [conversationKeys],
 * using the `contactId` of [model].
 */
internal class SavePinsAction(
    private val repo: ContactPinRepository,
    private val model: ContactDetailViewModel,
    private val type: PinType,
    private val conversationKeys: Set<String>,
) {
    suspend operator fun invoke() {
        // The whole set is handed over in one call; an empty set is passed through unchanged.
        repo.setPins(model.contactId, type, conversationKeys)
    }
}
