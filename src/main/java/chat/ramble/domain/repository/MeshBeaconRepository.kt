/*
 * Declares storage for received mesh beacon offers: each offer is recorded, read by id or as a
 * Flow of all offers, marked or unmarked as ignored, pruned by a time cutoff, or deleted.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.MeshBeaconOffer
import kotlinx.coroutines.flow.Flow

interface MeshBeaconRepository {
    suspend fun record(offer: MeshBeaconOffer): Boolean

    suspend fun pruneOlderThan(cutoffMs: Long)

    suspend fun getById(id: String): MeshBeaconOffer?

    fun observeAll(): Flow<List<MeshBeaconOffer>>

    suspend fun setIgnored(
        id: String,
        ignoredAtMs: Long?,
    )

    suspend fun delete(id: String)
}
