/*
 * Stores or clears a per-channel environment radius; the integer is saved as its decimal text, so
 * 25 becomes "25", and null deletes the key.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys

/** Persists the per-channel environment radius in km; `null` removes the stored value. */
suspend fun ChatViewModel.setEnvironmentRadiusKm(km: Int?, channelId: String) {
    if (km == null) {
        appStateRepository.delete(AppStateKeys.environmentRadiusKm(channelId))
    } else {
        appStateRepository.set(AppStateKeys.environmentRadiusKm(channelId), km.toString())
    }
}
