/*
 * Converts between AprsStation objects and SQLDelight station rows. Writes flatten the symbol,
 * enum, boolean and Int fields into strings and Longs. Reads reverse this through toStationOrNull,
 * which turns any row that fails to convert into null. observeAll silently drops such rows.
 * getByIdentity returns null for them, just as for a missing row.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.AprsStationEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.AprsStation
import chat.ramble.domain.repository.AprsStationRepository
import chat.ramble.protocol.aprs.AprsSymbol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** SQLDelight [AprsStationRepository]. */
class SqlDelightAprsStationRepository(
    private val db: RambleDatabase,
) : AprsStationRepository {

    /**
     * Re-queries on each table change; distinctUntilChanged suppresses an emission when the mapped
     * list equals the previous one.
     */
    override fun observeAll(): Flow<List<AprsStation>> =
        db.aprsStationQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toStationOrNull() } }
            .distinctUntilChanged()

    /**
     * A row whose symbol or beacon mode does not parse gives null here, indistinguishable from an
     * absent station.
     */
    override suspend fun getByIdentity(identityId: String): AprsStation? =
        db.aprsStationQueries.selectByIdentity(identityId).executeAsOneOrNull()?.toStationOrNull()

    override suspend fun upsert(station: AprsStation) {
        // The boolean is stored as 1L or 0L and the enum by name, matching the decoding in
        // toStationOrNull. Nullable Int fields stay null rather than becoming 0.
        db.aprsStationQueries.upsert(
            identityId = station.identityId,
            ssid = station.ssid.toLong(),
            symbol = station.symbol.toString(),
            beaconMode = station.beaconMode.name,
            fixedLatE7 = station.fixedLatE7?.toLong(),
            fixedLonE7 = station.fixedLonE7?.toLong(),
            ambiguity = station.ambiguity.toLong(),
            beaconIntervalS = station.beaconIntervalS?.toLong(),
            statusText = station.statusText,
            tocall = station.tocall,
            noGate = if (station.noGate) 1L else 0L,
        )
    }

    override suspend fun deleteByIdentity(identityId: String) {
        db.aprsStationQueries.deleteByIdentity(identityId)
    }
}

/** null rather than crashing on an inconsistent row. */
private fun AprsStationEntity.toStationOrNull(): AprsStation? = runCatching {
    // An unparseable symbol returns null straight out of toStationOrNull, since runCatching is
    // inline. An unknown beaconMode name makes valueOf throw, and runCatching turns that into
    // null. noGate treats any nonzero value as true, so 2L gives true.
    AprsStation(
        identityId = identityId,
        ssid = ssid.toInt(),
        symbol = AprsSymbol.parse(symbol) ?: return null,
        beaconMode = AprsBeaconMode.valueOf(beaconMode),
        fixedLatE7 = fixedLatE7?.toInt(),
        fixedLonE7 = fixedLonE7?.toInt(),
        ambiguity = ambiguity.toInt(),
        beaconIntervalS = beaconIntervalS?.toInt(),
        statusText = statusText,
        tocall = tocall,
        noGate = noGate != 0L,
    )
}.getOrNull()
