/*
 * Keeps the list of APRS station identities, and which of them is active on each network, in sync
 * with the stored identities, stations, callsign and licensed settings. `all` joins each APRS
 * identity with its station and turns the callsign plus SSID into an AX.25 address. `byNetwork`
 * matches the active-identity entries stored in app state against `all`. A collector started in
 * `init` renames identities whose name has drifted from their address. The suspend methods
 * validate input before they write through the repositories, and the flows then pick up those
 * writes.
 */
package chat.ramble.connection

import chat.ramble.domain.model.AprsStation
import chat.ramble.domain.model.Callsign
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.preferences.LicensedPreferences
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.AprsStationRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.protocol.aprs.AprsSymbol
import chat.ramble.protocol.aprs.Ax25Address
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import chat.ramble.util.secureRandomBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.CancellationException

class AprsIdentities(
    private val appStateRepository: AppStateRepository,
    private val identityRepository: IdentityRepository,
    private val stationRepository: AprsStationRepository,
    private val licensedPreferences: LicensedPreferences,
    scope: CoroutineScope,
) {
    /**
     * Recomputed whenever identities, stations or the callsign change; an identity with no station
     * row is left out, and the list is ordered by SSID, so SSIDs 7, 0, 9 come out as 0, 7, 9.
     */
    val all: StateFlow<List<AprsStationIdentity>> =
        combine(
            identityRepository.observeAll(),
            stationRepository.observeAll(),
            licensedPreferences.callsign,
        ) { identities, stations, callsign ->
            val stationByIdentity = stations.associateBy { it.identityId }
            // A valid callsign is required to resolve SSID to an on-air
            // address. Without one these identities are not surfaced.
            identities
                .filter { it.protocol == NodeProtocol.APRS }
                .mapNotNull { identity ->
                    val station = stationByIdentity[identity.id] ?: return@mapNotNull null
                    val call = callsign?.takeIf { Callsign.isValid(it) } ?: return@mapNotNull null
                    val address = Ax25Address(call, station.ssid)
                    AprsStationIdentity(identity = identity, station = station, address = address)
                }
                .sortedBy { it.station.ssid }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Stays empty whenever licensed mode is disabled, whatever is stored; `distinctUntilChanged`
     * stops repeat emissions when a recompute gives an equal map.
     */
    val byNetwork: StateFlow<Map<String, AprsStationIdentity>> =
        combine(
            all,
            appStateRepository.observePrefix("activeAprsIdentity:"),
            licensedPreferences.enabled,
        ) { aprsIdentities, stored, enabled ->
            if (!enabled) return@combine emptyMap()
            val byIdentityId = aprsIdentities.associateBy { it.identity.id }
            // Each stored key is the prefix followed by a network id; an entry whose identity is
            // not in `all` (deleted, or no valid callsign) is dropped rather than mapped to null.
            stored.mapNotNull { (key, identityId) ->
                val networkId = key.removePrefix("activeAprsIdentity:")
                byIdentityId[identityId]?.let { networkId to it }
            }.toMap()
        }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    init {
        // Repair any identity whose name doesn't match the address it's
        // keyed to. Keys off current data so it's idempotent.
        all.onEach { identities ->
            identities
                .filter { it.identity.name != it.address.text }
                .forEach {
                    // Each upsert changes the stored name, so `all` emits again; the renamed
                    // identity then passes the filter and no further write follows.
                    try {
                        identityRepository.upsert(
                            it.identity.copy(name = it.address.text, updatedAtMs = currentTimeMs())
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that cancelling the scope stops the
                        // collector instead of being swallowed by the general catch below.
                        throw e
                    } catch (e: Exception) {
                        // A failed repair is skipped; the rest still run.
                    }
                }
        }.launchIn(scope)
    }

    /**
     * Returns null for a null network id or when no identity is active there; it reads the current
     * snapshot without suspending.
     */
    fun current(networkId: String?): AprsStationIdentity? = networkId?.let { byNetwork.value[it] }

    suspend fun create(
        ssid: Int,
        symbol: AprsSymbol = AprsStation.suggestedSymbol(ssid),
    ): Result<Identity> {
        val callsign = licensedPreferences.callsign.value
        // The callsign check runs before the SSID check, so with no callsign set the SSID is never
        // examined.
        if (!Callsign.isValid(callsign)) {
            return Result.failure(IllegalStateException("Set your callsign in Settings first."))
        }
        if (ssid !in 0..15) {
            return Result.failure(IllegalArgumentException("SSID must be 0 to 15."))
        }

        // Takes one snapshot straight from the repository, so SSIDs of stations hidden from `all`
        // also count as taken.
        val stations = stationRepository.observeAll().first()
        if (stations.any { it.ssid == ssid }) {
            return Result.failure(IllegalArgumentException("Another identity already uses SSID $ssid."))
        }

        val now = currentTimeMs()
        val address = Ax25Address(callsign, ssid)
        val identity = Identity(
            id = generateUuid(),
            name = address.text,
            shortName = "",
            publicKey = null,
            privateKey = secureRandomBytes(32),
            createdAtMs = now,
            updatedAtMs = now,
            protocol = NodeProtocol.APRS,
        )
        // The identity is written before its station; `all` only surfaces it once the station row
        // exists.
        identityRepository.upsert(identity)
        stationRepository.upsert(AprsStation(identityId = identity.id, ssid = ssid, symbol = symbol))
        return Result.success(identity)
    }

    suspend fun updateStation(station: AprsStation): Result<Unit> {
        // Compares against the `all` snapshot and skips the station's own identity, so saving a
        // station with its unchanged SSID is allowed.
        val duplicate = all.value.any {
            it.station.ssid == station.ssid && it.identity.id != station.identityId
        }
        if (duplicate) {
            return Result.failure(IllegalArgumentException("Another identity already uses SSID ${station.ssid}."))
        }
        stationRepository.upsert(station)
        return Result.success(Unit)
    }

    suspend fun setActive(networkId: String?, identityId: String?) {
        val key = AppStateKeys.activeAprsIdentity(networkId ?: return)
        // A null identity id removes the key, which makes `byNetwork` drop that network.
        if (identityId == null) appStateRepository.delete(key) else appStateRepository.set(key, identityId)
    }

    suspend fun delete(identityId: String) {
        // The station row goes before the identity it references.
        stationRepository.deleteByIdentity(identityId)
        identityRepository.delete(identityId)
    }
}
