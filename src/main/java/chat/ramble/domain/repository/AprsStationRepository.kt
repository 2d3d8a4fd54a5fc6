/*
 * Stores heard APRS stations keyed by identity id, with upsert for writes and null-returning
 * lookup.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.AprsStation
import kotlinx.coroutines.flow.Flow

interface AprsStationRepository {
    /** All heard stations. */
    fun observeAll(): Flow<List<AprsStation>>

    /** Lookup for [identityId], or null. */
    suspend fun getByIdentity(identityId: String): AprsStation?
    suspend fun upsert(station: AprsStation)

    /** Forget a heard station. */
    suspend fun deleteByIdentity(identityId: String)
}
