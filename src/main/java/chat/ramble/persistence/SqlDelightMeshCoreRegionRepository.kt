/*
 * Keeps a user-editable set of MeshCore region names. observeAll gives a live list, getAll gives a
 * one-shot list, and add and remove edit the set.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed implementation of [MeshCoreRegionRepository]. Names are
 * stored verbatim (not lowercased), but `add()` trims whitespace and strips a
 * leading `#`, so either form of a region name is accepted.
 */
class SqlDelightMeshCoreRegionRepository(private val db: RambleDatabase) : MeshCoreRegionRepository {

    /**
     * distinctUntilChanged skips an emission when the table changes but the list of names equals
     * the previous one.
     */
    override fun observeAll(): Flow<List<String>> =
        db.meshCoreRegionQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.name } }
            .distinctUntilChanged()

    override suspend fun getAll(): List<String> =
        db.meshCoreRegionQueries.selectAll().executeAsList().map { it.name }

    override suspend fun add(name: String) {
        // removePrefix strips only one leading '#'. For example, "  #Europe " becomes "Europe",
        // while "##x" becomes "#x".
        val cleaned = name.trim().removePrefix("#")
        // The 30-character limit applies after cleaning. Empty or over-long names are dropped
        // without error.
        if (cleaned.isEmpty() || cleaned.length > 30) return
        db.meshCoreRegionQueries.insertOrIgnore(cleaned, currentTimeMs())
    }

    override suspend fun remove(name: String) {
        // The name is used as given, without trimming or '#' stripping, so "#Europe" does not
        // match a stored "Europe".
        db.meshCoreRegionQueries.deleteByName(name)
    }
}
