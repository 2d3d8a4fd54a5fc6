/*
 * Offers string get, set, delete and observe by key, plus prefix-wide observation over the
 * app_state table.
 */
package chat.ramble.domain.repository

import kotlinx.coroutines.flow.Flow

interface AppStateRepository {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String)
    suspend fun delete(key: String)
    fun observe(key: String): Flow<String?>

    /**
     * Reactive map of all app_state entries whose key starts with [prefix].
     */
    fun observePrefix(prefix: String): Flow<Map<String, String>>
}
