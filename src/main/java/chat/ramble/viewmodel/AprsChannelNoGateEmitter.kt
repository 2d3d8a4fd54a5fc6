/*
 * Chooses between a constant false and an app-state stream keyed by the selected id, then forwards
 * every value into the collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Emits the APRS "no gate" flag stored in app state for the given id, or false when there
 * is no id.
 */
internal suspend fun ChatViewModel.emitAprsChannelNoGate(
    collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    selectedId: String?,
) {
    val flow =
        if (selectedId == null) {
            kotlinx.coroutines.flow.flowOf(false)
        } else {
            // The key is built from the id, so each selected id observes its own stored flag;
            // aprsChannelNoGateMapped yields the Boolean values forwarded here.
            appStateRepository.observe(AppStateKeys.aprsChannelNoGate(selectedId))
                .aprsChannelNoGateMapped()
        }
    collector.emitAll(flow)
}

/** The stored flag reads on only as "1", the value setAprsChannelNoGate writes. */
internal fun kotlinx.coroutines.flow.Flow<String?>.aprsChannelNoGateMapped(): kotlinx.coroutines.flow.Flow<Boolean> =
    map { it == "1" }
