/*
 * Writes a contact's MeshCore DM region text under a per-contact key, or deletes that key when no
 * region is given.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys

/**
 * Persists the per-contact sticky MeshCore DM region; `null` removes the stored value.
 */
suspend fun ChatViewModel.storeStickyRegion(contactId: String, stored: String?) {
    val key = AppStateKeys.meshCoreDmRegion(contactId)
    if (stored == null) appStateRepository.delete(key) else appStateRepository.set(key, stored)
}
