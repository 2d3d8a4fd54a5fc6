/*
 * Feeds the collector the contact positions used for radius filtering, choosing the source once
 * per call from the radius.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.map
import chat.ramble.domain.model.GeoPosition
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Contact positions for the environment panel — observed only when a radius
 * filter is active; otherwise an empty map.
 */
internal suspend fun ChatViewModel.environmentContactsFlow(
    collector: FlowCollector<Map<String, GeoPosition>>,
    geoRadiusKm: Int?,
): Unit =
    collector.emitAll(
        if (geoRadiusKm == null) {
            // Emits one empty map and completes, so the repository is never observed without a
            // radius.
            flowOf(emptyMap())
        } else {
            // Repeated equal position maps from contact updates are suppressed.
            contactRepository.observeAll().contactPositions().distinctUntilChanged()
        },
    )

/** Positions of the contacts that have one, by contact id. */
internal fun kotlinx.coroutines.flow.Flow<List<chat.ramble.domain.model.Contact>>.contactPositions():
    kotlinx.coroutines.flow.Flow<Map<String, GeoPosition>> =
    map { list -> list.mapNotNull { c -> c.position?.let { c.id to it } }.toMap() }
