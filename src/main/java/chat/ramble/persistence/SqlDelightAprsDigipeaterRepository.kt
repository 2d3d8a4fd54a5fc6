/*
 * Persists per-station digipeater service counts and exposes them as a reactive role.
 * recordService does its writes in one transaction. observeRole re-reads the same row whenever the
 * table changes, so observers see counts written through recordService.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.AprsDigipeaterRepository
import chat.ramble.protocol.aprs.DigipeaterRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** SQLDelight [AprsDigipeaterRepository]. */
class SqlDelightAprsDigipeaterRepository(
    private val db: RambleDatabase,
) : AprsDigipeaterRepository {

    override suspend fun recordService(callSsid: String, wideLevel: Int, nowMs: Long) {
        // The ensure and the counter increment commit together, so the row is never left existing
        // without its increment.
        db.transaction {
            db.aprsDigipeaterQueries.ensure(callSsid, nowMs)
            // Any level other than 1 counts as WIDE2; for example, 2 and 0 both call addWide2.
            if (wideLevel == 1) db.aprsDigipeaterQueries.addWide1(nowMs, callSsid)
            else db.aprsDigipeaterQueries.addWide2(nowMs, callSsid)
        }
    }

    /**
     * Emits null while no row exists for callSsid. distinctUntilChanged drops repeated equal roles
     * caused by unrelated writes to the table.
     */
    override fun observeRole(callSsid: String): Flow<DigipeaterRole?> =
        db.aprsDigipeaterQueries.selectByCall(callSsid)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { row -> row?.let { DigipeaterRole(it.wide1Count.toInt(), it.wide2Count.toInt()) } }
            .distinctUntilChanged()
}
