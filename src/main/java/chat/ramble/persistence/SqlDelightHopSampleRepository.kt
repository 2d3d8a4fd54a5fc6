/*
 * Keeps a per-contact history of hop counts and serves it as a live query. All writes go through
 * insert: in one transaction it reads the contact's newest row, drops a repeat, then inserts and
 * trims that contact's rows by count and age. trimAllByAge applies the same age limit to every
 * contact at once.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.HopSampleEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.HOP_HISTORY_WINDOW_MS
import chat.ramble.domain.model.HopSample
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Persists per-contact hop counts over time, with dedupe on write and
 * count/age retention. Query emissions are debounced after the first one
 * (500 ms window) and passed through distinctUntilChanged.
 */
class SqlDelightHopSampleRepository(
    private val db: RambleDatabase
) : HopSampleRepository {

    /**
     * Rows are mapped off the caller's thread on Dispatchers.Default. Because distinctUntilChanged
     * compares the mapped lists with equals, a table change that leaves this contact's result
     * equal emits nothing.
     */
    override fun observeForContact(contactId: String, sinceMs: Long, limit: Int): Flow<List<HopSample>> {
        return db.hopSampleHistoryQueries.selectForContactSince(contactId, sinceMs, limit.toLong())
            .asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map(HopSampleEntity::toSample) }
            .distinctUntilChanged()
    }

    override suspend fun insert(sample: HopSample) {
        // The age cutoff comes from the wall clock, but the coalesce cutoff comes from the
        // sample's own timestamp. A late sample at 1,000,000 is therefore compared against
        // 820,000, not the current time.
        val now = currentTimeMs()
        // Samples older than 7 days are trimmed.
        val ageCutoff = now - HOP_HISTORY_WINDOW_MS
        // Unchanged hop counts within 3 minutes of the last sample are coalesced.
        val coalesceCutoff = sample.timestampMs - 180_000L
        db.hopSampleHistoryQueries.transaction {
            // The read happens inside the transaction, so the duplicate check and the insert see
            // the same latest row.
            val lastForContact = db.hopSampleHistoryQueries
                .latestForContact(sample.contactId).executeAsOneOrNull()
            // The comparison is strict. With the sample at 1,000,000, a last row at exactly
            // 820,000 is outside the window and the new sample is written.
            val withinCoalesceWindow = lastForContact != null &&
                lastForContact.timestampMs > coalesceCutoff
            // Skip when the hop count is unchanged AND the previous sample is still inside
            // the coalesce window. Outside the window the sample is written even if the
            // hop count is unchanged.
            val isDuplicate = withinCoalesceWindow &&
                lastForContact!!.hops.toInt() == sample.hops
            // This exits only the transaction lambda. A skipped sample also skips both trims.
            if (isDuplicate) return@transaction

            db.hopSampleHistoryQueries.insert(
                id = sample.id,
                contactId = sample.contactId,
                timestampMs = sample.timestampMs,
                hops = sample.hops.toLong(),
                networkId = sample.networkId,
                nodeId = sample.nodeId
            )
            // The trim runs after the insert, so the new row counts toward this contact's 4000-row
            // cap.
            db.hopSampleHistoryQueries.trimByCount(
                contactId = sample.contactId,
                keep = 4000L
            )
            // The cutoff was computed before the transaction opened, and only this contact's rows
            // are affected.
            db.hopSampleHistoryQueries.trimByAge(
                contactId = sample.contactId,
                cutoffMs = ageCutoff
            )
        }
    }

    override suspend fun deleteForContact(contactId: String) {
        db.hopSampleHistoryQueries.deleteForContact(contactId)
    }

    /**
     * This uses the same 7-day span as insert, across all contacts. For example, now =
     * 1,000,000,000,000 gives a cutoff of 999,395,200,000.
     */
    override suspend fun trimAllByAge() {
        db.hopSampleHistoryQueries.trimAllByAge(currentTimeMs() - HOP_HISTORY_WINDOW_MS)
    }
}

/**
 * hops is stored as Long (insert writes it with toLong) and read back with toInt.
 */
private fun HopSampleEntity.toSample(): HopSample = HopSample(
    id = id,
    contactId = contactId,
    timestampMs = timestampMs,
    hops = hops.toInt(),
    networkId = networkId,
    nodeId = nodeId
)
