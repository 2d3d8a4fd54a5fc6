/*
 * The whole panel pipeline is rebuilt each time the selected network changes. So the 30-day cutoff
 * (30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms) is measured from the moment of selection, and it
 * does not slide while that network stays selected. combine emits nothing until all five sources
 * have emitted at least once, then re-emits on a change in any of them.
 */
package chat.ramble.viewmodel

import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Combines the last 30 days of environment metrics for the selected network with the
 * temperature unit, the radius, the self position and the nearby sensors into a single
 * state for the environment panel. Emits null while no network is selected.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.environmentPanelFlow: Flow<EnvironmentPanelState?>
    get() = selectedNetworkId.flatMapLatest { id ->
        if (id == null) flowOf(null)
        else combine(
            environmentMetricsHistoryRepository.observeForChannel(
                id,
                currentTimeMs() - 30L * 24 * 60 * 60 * 1000,
            ),
            unitPreferences.temperatureUnit,
            environmentRadiusKm,
            selfPosition,
            environmentRadiusKm.flatMapLatest { radiusKm ->
                selfPosition.map { position ->
                    if (radiusKm == null || position.isEmpty()) {
                        // A null radius or an empty position gives an empty sensor list, so the
                        // panel still emits.
                        emptyList()
                    } else {
                        // first() takes a single snapshot. The nearby list therefore refreshes
                        // only when the radius or position changes, not when stored contacts
                        // change.
                        contactRepository.observeNearbyForChannel(
                            id,
                            position.latitude,
                            position.longitude,
                            radiusKm,
                        ).first()
                    }
                }
            },
        ) { metrics, temperatureUnit, radiusKm, position, nearby ->
            EnvironmentPanelState(
                metrics = metrics,
                temperatureUnit = temperatureUnit,
                radiusKm = radiusKm,
                selfPosition = position,
                nearbySensors = nearby,
            )
        }
    }
