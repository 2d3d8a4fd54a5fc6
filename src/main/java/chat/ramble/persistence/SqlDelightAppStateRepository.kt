/*
 * Provides a string key-value store on the appState table. Reads, writes and deletes run single
 * queries. observe and observePrefix re-run their query whenever the table changes, map results on
 * Dispatchers.Default and suppress unchanged values.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.AppStateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class SqlDelightAppStateRepository(private val db: RambleDatabase) : AppStateRepository {

    /**
     * Emits null while the key is absent, and emits again only when its value actually changes.
     */
    override fun observe(key: String): Flow<String?> =
        db.appStateQueries.get(key)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .distinctUntilChanged()

    /**
     * distinctUntilChanged compares whole maps, so writes to keys outside the prefix re-run the
     * query but emit nothing.
     */
    override fun observePrefix(prefix: String): Flow<Map<String, String>> =
        db.appStateQueries.selectByPrefix(prefix)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.associate { it.key to it.value_ } }
            .distinctUntilChanged()

    override suspend fun get(key: String): String? =
        db.appStateQueries.get(key).executeAsOneOrNull()

    override suspend fun set(key: String, value: String) =
        db.appStateQueries.upsert(key, value)

    override suspend fun delete(key: String) =
        db.appStateQueries.deleteByKey(key)
}
