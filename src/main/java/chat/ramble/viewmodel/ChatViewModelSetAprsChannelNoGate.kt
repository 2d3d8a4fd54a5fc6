/*
 * Writes or clears a per-channel APRS no-gate flag, keyed by channel id, so a missing key reads as
 * off.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys

/** Persists the per-channel APRS no-gate flag: stored as "1" when on, removed when off. */
suspend fun ChatViewModel.setAprsChannelNoGate(on: Boolean, channelId: String) {
    if (on) {
        appStateRepository.set(AppStateKeys.aprsChannelNoGate(channelId), "1")
    } else {
        appStateRepository.delete(AppStateKeys.aprsChannelNoGate(channelId))
    }
}
