/*
 * Exposes the stored temperature and distance units as always-readable StateFlows and writes
 * changes back. Each flow parses the repository's raw value, drops repeats, and is shared eagerly
 * in the scope. Collection starts at construction, and each flow holds DEFAULT until the first
 * stored value arrives. Setters do not touch the flows; a flow changes only when observe emits.
 */
package chat.ramble.domain.preferences

import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.repository.AppStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Typed façade over unit preferences stored in [AppStateRepository].
 */
class UnitPreferences(
    private val appStateRepository: AppStateRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * distinctUntilChanged stops repeated emissions of the same parsed unit from re-notifying
     * collectors.
     */
    val temperatureUnit: StateFlow<TemperatureUnit> =
        appStateRepository
            .observe("temperatureUnit")
            .map { TemperatureUnit.parse(it) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, TemperatureUnit.DEFAULT)

    val distanceUnit: StateFlow<DistanceUnit> =
        appStateRepository
            .observe("distanceUnit")
            .map { DistanceUnit.parse(it) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, DistanceUnit.DEFAULT)

    fun setTemperatureUnit(unit: TemperatureUnit) {
        // launch returns at once, so temperatureUnit.value may still hold the old unit right after
        // this call.
        scope.launch {
            // The key must match the one passed to observe above, or the flow never sees this
            // write.
            appStateRepository.set("temperatureUnit", unit.storageValue)
        }
    }

    fun setDistanceUnit(unit: DistanceUnit) {
        // With the default scope, SupervisorJob keeps a failed write from cancelling the flows'
        // shared collection.
        scope.launch {
            appStateRepository.set("distanceUnit", unit.storageValue)
        }
    }
}
