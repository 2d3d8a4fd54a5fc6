package chat.ramble.domain.preferences

import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NodeRepository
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

// Experimental-features gate, stored under the shared app-state key
// "experimentalFeatures".
//
// When the key holds a value, it decides (ON enables). Without a value, the gate
// is enabled if the licensed preference is on or at least one multinode node
// is configured.
class ExperimentalPreferences(
    private val appStateRepository: AppStateRepository,
    licensedPreferences: LicensedPreferences,
    nodeRepository: NodeRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    val enabled: StateFlow<Boolean> = combine(
        appStateRepository.observe("experimentalFeatures"),
        licensedPreferences.enabled,
        nodeRepository.observeAll()
            .map { nodes -> nodes.any { it.connectionType == ConnectionType.MULTINODE } }
            .distinctUntilChanged(),
    ) { raw, licensed, hasMultinodeNodes ->
        if (raw != null) raw == ON
        else licensed || hasMultinodeNodes
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, false)

    fun setEnabled(on: Boolean) {
        scope.launch { appStateRepository.set("experimentalFeatures", if (on) ON else OFF) }
    }

    private companion object {
        const val ON = "1"
        const val OFF = "0"
    }
}
