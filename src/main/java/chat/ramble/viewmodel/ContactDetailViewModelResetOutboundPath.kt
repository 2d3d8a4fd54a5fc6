/*
 * Deletes the stored APRS DM digipeater route for the model's contact, undoing what
 * saveOutboundRoute stores.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository

internal suspend fun resetOutboundPath(repository: AppStateRepository, model: ContactDetailViewModel) {
    repository.delete(AppStateKeys.aprsDmDigipeaters(model.contactId))
}
