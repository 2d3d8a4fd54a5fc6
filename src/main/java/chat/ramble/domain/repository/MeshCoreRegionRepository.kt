/*
 * Declares a persisted list of region names kept as plain strings. The list can be read as a Flow
 * or once, and it is changed by add and remove using the name itself.
 */
package chat.ramble.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Persisted user-curated list of MeshCore region names.
 */
interface MeshCoreRegionRepository {
    fun observeAll(): Flow<List<String>>

    suspend fun getAll(): List<String>

    suspend fun add(name: String)

    suspend fun remove(name: String)

    companion object {
        /** Maximum length of a region name. */
        const val MAX_NAME_LENGTH = 30
    }
}
