/*
 * Edits the APRS station settings of a single identity, selected by id. Two eagerly started flows
 * derive from the shared identity list: one holds the matching station entry, and the other holds
 * the SSIDs used by the other identities. The save method checks its arguments against the latest
 * station snapshot. It then launches a coroutine that writes a copy of that station with every
 * editable field replaced, and reports the outcome through a callback. The picker lists and label
 * helpers come straight from AprsStation.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.AprsStationIdentity
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.AprsStation
import chat.ramble.protocol.aprs.AprsSymbol
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The APRS part of editing an identity: its [AprsStation]
 * (SSID, symbol, beacon).
 *
 * Form state is held by the screen; this ViewModel exposes the live
 * station and the picker sources, and writes everything in one
 * [save] call.
 */
class AprsIdentityEditViewModel(
    /** Id of the identity being edited. */
    private val identityId: String,
    private val aprsIdentities: AprsIdentities,
) : BaseViewModel() {

    /** Live station for this identity, or null once it's been removed
     *  out from under the editor. Sourced from [AprsIdentities.all]. */
    val station: StateFlow<AprsStationIdentity?> = aprsIdentities.all
        .map { list -> list.firstOrNull { it.identity.id == identityId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, aprsIdentities.all.value.firstOrNull { it.identity.id == identityId })

    /**
     * Every other identity's live SSID, for the screen's duplicate-SSID
     * guard. Excludes this identity's own entry, matched by id, so an
     * unchanged own SSID doesn't flag itself.
     */
    val takenSsids: StateFlow<Set<Int>> = aprsIdentities.all
        .map { list -> list.filter { it.identity.id != identityId }.map { it.station.ssid }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Picker source for the symbol selector. */
    val symbolChoices: List<AprsSymbolChoice> = AprsSymbolChoice.ALL

    /** Picker source for the ambiguity radio. */
    val ambiguityLabels: List<String> = AprsStation.AMBIGUITY_LABELS

    /** Picker source for the beacon-interval dropdown. */
    val beaconIntervals: List<Int> = AprsStation.BEACON_INTERVALS_S

    /**
     * Persist SSID, symbol, behaviour flags, mode, position and interval
     * through [AprsIdentities.updateStation] in one write. The interval is
     * dropped when the beacon is off or the interval isn't positive.
     * [onResult] gets null on success, otherwise an error message.
     */
    fun save(
        ssid: Int,
        symbol: AprsSymbol,
        noGate: Boolean,
        beaconMode: AprsBeaconMode,
        fixedLatE7: Int?,
        fixedLonE7: Int?,
        ambiguity: Int,
        beaconIntervalS: Int,
        onResult: (String?) -> Unit,
    ) {
        // The snapshot is taken here, before the coroutine starts. Any field of the station that
        // save does not pass in keeps its value from this snapshot.
        val current = station.value?.station ?: run {
            onResult("This identity no longer exists.")
            return
        }
        // A fixed beacon can't be sent without a position, so refuse the
        // save up front.
        if (beaconMode == AprsBeaconMode.FIXED && (fixedLatE7 == null || fixedLonE7 == null)) {
            onResult("Pick the fixed position on the map first.")
            return
        }
        // Only ambiguity values 0 through 4 pass; 5 or -1 is rejected before any write happens.
        if (ambiguity !in 0..4) {
            onResult("Choose a position precision.")
            return
        }
        // Validation failures call onResult synchronously, before save returns. The write path
        // calls onResult later, from this coroutine, so callers must handle either timing.
        viewModelScope.launch {
            // A beacon mode of OFF with an interval of 600 stores null, and FIXED with 0 also
            // stores null; FIXED with 600 stores 600.
            val interval = if (beaconMode == AprsBeaconMode.OFF) null
                else beaconIntervalS.takeIf { it > 0 }
            val result = aprsIdentities.updateStation(
                current.copy(
                    ssid = ssid,
                    symbol = symbol,
                    noGate = noGate,
                    beaconMode = beaconMode,
                    fixedLatE7 = fixedLatE7,
                    fixedLonE7 = fixedLonE7,
                    ambiguity = ambiguity,
                    beaconIntervalS = interval,
                ),
            )
            // When the write succeeds, exceptionOrNull() is null, so onResult receives null.
            onResult(result.exceptionOrNull()?.message)
        }
    }

    /**
     * Both label helpers delegate to AprsStation, so the screen's text matches the station model's
     * own wording.
     */
    fun beaconIntervalLabel(seconds: Int): String = AprsStation.beaconIntervalLabel(seconds)

    fun ssidHint(ssid: Int): String = AprsStation.ssidHint(ssid)
}
