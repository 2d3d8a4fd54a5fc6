/*
 * Exposes the stored callsign and whether licensed protocols are on as StateFlows, both derived
 * from two repository keys and kept live in a background scope. enable validates and stores both
 * keys asynchronously; disable clears only the flag.
 */
package chat.ramble.domain.preferences

import chat.ramble.domain.model.Callsign
import chat.ramble.domain.repository.AppStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LicensedPreferences(
    private val appStateRepository: AppStateRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * A missing callsign reads as an empty string, and Eagerly starts collecting at construction,
     * so the value tracks storage even with no subscribers.
     */
    val callsign: StateFlow<String> = appStateRepository.observe("callsign")
        .map { it.orEmpty() }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, "")

    // Enabled only when the flag is set and the stored callsign is valid.
    val enabled: StateFlow<Boolean> = combine(
        appStateRepository.observe("licensedProtocolsEnabled"),
        appStateRepository.observe("callsign"),
    ) { flag, call ->
        flag == ENABLED && Callsign.isValid(call.orEmpty())
    }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** Returns null on success, or the validation error otherwise. */
    fun enable(callsign: String): String? {
        // Invalid input returns its error before any write happens.
        Callsign.validationError(callsign)?.let { return it }
        val normalized = Callsign.normalize(callsign)
        // The writes finish after this method returns, so null means accepted rather than already
        // saved.
        scope.launch {
            appStateRepository.set("callsign", normalized)
            appStateRepository.set("licensedProtocolsEnabled", ENABLED)
        }
        return null
    }

    fun disable() {
        // The callsign stays stored, so a later enable can overwrite it.
        scope.launch {
            appStateRepository.delete("licensedProtocolsEnabled")
        }
    }

    private companion object {
        const val ENABLED = "1"
    }
}
