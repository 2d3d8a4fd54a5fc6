/*
 * Saves a contact's chosen APRS DM path under a per-contact key, using the path's storage value,
 * so only non-default choices occupy the repository.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.protocol.aprs.AprsPath

/**
 * Persists the per-contact sticky APRS DM path. The default path is not stored; choosing it
 * removes any stored override.
 */
suspend fun ChatViewModel.setStickyAprsPath(contactId: String, path: AprsPath) {
    val key = AppStateKeys.aprsDmPath(contactId)
    if (path == AprsPath.DEFAULT) appStateRepository.delete(key) else appStateRepository.set(key, path.storageValue)
}
