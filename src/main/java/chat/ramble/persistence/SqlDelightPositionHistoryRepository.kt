/*
 * Stores each contact's position trail and exposes it as reactive flows and one-shot reads.
 * recordAll is the only method that writes fixes. It groups a batch by contact and walks each
 * contact's fixes in time order against an in-memory window of at most three rows loaded from the
 * database. That window is kept in step with every insert, extend and delete, so later fixes in
 * the same batch are judged against earlier ones. insertRow, retroSweep and isOutlier are helpers
 * that only run inside recordAll's transaction.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.PositionHistoryEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.PositionRecordRequest
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.util.PositionPlausibility
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Per-contact position trail with coalescing: replaying the identical fix
 * never inserts a new row, it stretches `last_seen_ms` on the open dwell row
 * instead. A moved fix opens a new row stamped at the fix's own timestamp.
 *
 * [isOutlier] checks each new fix against the newest rows already accepted,
 * and [retroSweep] drops the oldest of the three most recent rows when the
 * row after it is implausible relative to it.
 *
 * Rows older than 30 days and anything past 200 rows per contact are
 * scrubbed on write.
 */
class SqlDelightPositionHistoryRepository(
    private val db: RambleDatabase,
) : PositionHistoryRepository {

    /**
     * distinctUntilChanged stops a re-emission when a table change leaves this contact's mapped
     * list equal to the previous one.
     */
    override fun observeForContact(contactId: String, limit: Int): Flow<List<PositionSample>> =
        db.positionHistoryQueries
            .selectForContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toSample() } }
            .distinctUntilChanged()

    override fun observeRecentForContact(contactId: String, limit: Int): Flow<List<PositionSample>> =
        db.positionHistoryQueries
            .selectRecentForContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toSample() }.reversed() }
            .distinctUntilChanged()

    override suspend fun getForContact(contactId: String, limit: Int): List<PositionSample> =
        db.positionHistoryQueries
            .selectForContact(contactId, limit.toLong())
            .executeAsList()
            .map { it.toSample() }

    /**
     * The return value holds every item that inserted or extended a row. Fixes dropped as outliers
     * are left out, and an empty input returns before any transaction opens.
     */
    override suspend fun recordAll(samples: List<PositionRecordRequest>): List<PositionRecordRequest> {
        if (samples.isEmpty()) return emptyList()
        val byContact = samples.groupBy { it.contactId }
        // The cutoff is computed once per call, so every contact in the batch is trimmed against
        // the same moment.
        val now = currentTimeMs()
        // 30 days
        val cutoff = now - 2_592_000_000L
        val persisted = mutableListOf<PositionRecordRequest>()

        // All contacts' writes, deletes and trims commit or fail together.
        db.positionHistoryQueries.transaction {
            for ((contactId, incoming) in byContact) {
                // The window runs oldest to newest, so lastOrNull() is the open row and index
                // size-2 is the one before it.
                val recent = ArrayDeque(
                    db.positionHistoryQueries
                        .selectRecentForContact(contactId, 3)
                        .executeAsList().asReversed()
                )
                // Sorting by atMs keeps coalescing and speed checks in time order even when the
                // batch arrives shuffled.
                for (item in incoming.sortedBy { it.atMs }) {
                    val last = recent.lastOrNull()
                    when {
                        last == null -> {
                            insertRow(contactId, item, recent); persisted += item
                        }
                        // For example, an open row with first seen 1000 and last seen 5000 that
                        // gets the same coordinates at 7000 is stretched to last seen 7000. The
                        // same coordinates at 4000 fall through to the later branches.
                        last.latitudeE7 == item.latitudeE7.toLong() &&
                            last.longitudeE7 == item.longitudeE7.toLong() &&
                            item.atMs >= last.lastSeenMs -> {
                            db.positionHistoryQueries.extendLastSeen(item.atMs, contactId, last.firstSeenMs)
                            // The local copy is updated so that the next item in the batch
                            // compares against the new last-seen time.
                            recent[recent.size - 1] = last.copy(lastSeenMs = item.atMs)
                            persisted += item
                        }
                        // A fix stamped at the open row's first-seen time updates that row
                        // instead of opening a second one under the same key.
                        last.firstSeenMs == item.atMs -> {
                            val lastSeen = maxOf(last.lastSeenMs, item.atMs)
                            db.positionHistoryQueries.extendLastSeen(lastSeen, contactId, last.firstSeenMs)
                            recent[recent.size - 1] = last.copy(lastSeenMs = lastSeen)
                            persisted += item
                        }
                        // With only one row there is no earlier row to judge against, so the fix
                        // is inserted without an outlier check.
                        recent.size < 2 -> {
                            insertRow(contactId, item, recent); persisted += item
                        }
                        !isOutlier(last, item) -> {
                            insertRow(contactId, item, recent); persisted += item
                        }
                        else -> {
                            // The new fix looks implausible against the last row: check it
                            // against the row before that one as well.
                            val lastKnownGood = recent[recent.size - 2]
                            // Example: rows A then B, where B jumped far from A, and the new fix C
                            // lands near A. C is closer to A than B was and passes the speed check
                            // from A, so B is deleted and C takes its place.
                            val toLastKnownGood = PositionPlausibility.haversineMetersE7(
                                lastKnownGood.latitudeE7.toInt(), lastKnownGood.longitudeE7.toInt(),
                                item.latitudeE7, item.longitudeE7,
                            )
                            val toFormerLast = PositionPlausibility.haversineMetersE7(
                                lastKnownGood.latitudeE7.toInt(), lastKnownGood.longitudeE7.toInt(),
                                last.latitudeE7.toInt(), last.longitudeE7.toInt(),
                            )
                            val lastKnownGoodIsOutlier = isOutlier(lastKnownGood, item)
                            if (!lastKnownGoodIsOutlier && toLastKnownGood < toFormerLast) {
                                // The new fix fits the earlier row better than the last row did,
                                // so the last row is treated as the spike and replaced.
                                db.positionHistoryQueries.deleteOne(contactId, last.firstSeenMs)
                                // The window's tail is kept equal to the deleted row's replacement
                                // so that retroSweep and later items see C after A.
                                recent.removeLast()
                                insertRow(contactId, item, recent); persisted += item
                            }
                            // Otherwise the new fix is dropped as the outlier.
                        }
                    }
                }
                // The sweep runs once per contact after the whole batch, then the count and age
                // trims run on what remains.
                retroSweep(contactId, recent)
                db.positionHistoryQueries.trimByCount(contactId, 200L)
                db.positionHistoryQueries.trimByAge(contactId, cutoff)
            }
        }
        return persisted
    }

    override suspend fun deleteForContact(contactId: String) {
        db.positionHistoryQueries.deleteForContact(contactId)
    }

    /**
     * When the insert happens, the new row is appended to the window and the window is cut back to
     * three rows. When a row with that key already exists, the window is left unchanged.
     */
    private fun insertRow(
        contactId: String,
        item: PositionRecordRequest,
        recent: ArrayDeque<PositionHistoryEntity>,
    ) {
        // A row already keyed at (contactId, atMs) only gets its last-seen stretched;
        // no second row is inserted.
        val existing = db.positionHistoryQueries.selectAt(contactId, item.atMs).executeAsOneOrNull()
        if (existing != null) {
            // maxOf keeps last-seen from moving backwards when an older duplicate timestamp
            // arrives.
            val lastSeen = maxOf(existing.lastSeenMs, item.atMs)
            if (lastSeen != existing.lastSeenMs) {
                db.positionHistoryQueries.extendLastSeen(lastSeen, contactId, existing.firstSeenMs)
            }
            return
        }
        db.positionHistoryQueries.insert(
            contactId = contactId,
            firstSeenMs = item.atMs,
            lastSeenMs = item.atMs,
            latitudeE7 = item.latitudeE7.toLong(),
            longitudeE7 = item.longitudeE7.toLong(),
        )
        recent.addLast(
            PositionHistoryEntity(
                contactId = contactId,
                firstSeenMs = item.atMs,
                lastSeenMs = item.atMs,
                latitudeE7 = item.latitudeE7.toLong(),
                longitudeE7 = item.longitudeE7.toLong(),
            ),
        )
        while (recent.size > 3) recent.removeFirst()
    }

    private fun retroSweep(
        contactId: String,
        recent: ArrayDeque<PositionHistoryEntity>,
    ) {
        // With fewer than three rows the oldest one has no following pair to test against.
        if (recent.size < 3) return
        val older = recent.first()
        val middle = recent[1]
        // The middle row is judged at its last-seen time, so the speed uses the gap from the
        // oldest row's last seen to the middle row's last seen.
        val olderAsSusPoint = PositionRecordRequest(
            contactId = contactId,
            latitudeE7 = middle.latitudeE7.toInt(),
            longitudeE7 = middle.longitudeE7.toInt(),
            atMs = middle.lastSeenMs,
        )
        if (isOutlier(older, olderAsSusPoint)) {
            db.positionHistoryQueries.deleteOne(contactId, older.firstSeenMs)
            recent.removeFirst()
        }
    }

    /**
     * A fix more than 15,000 km away is always an outlier, and one within 50 km never is. In
     * between, speed decides: 60 km in 300 s is 200 m/s and counts as an outlier, while 60 km in
     * 600 s is 100 m/s and does not.
     */
    private fun isOutlier(
        a: PositionHistoryEntity,
        b: PositionRecordRequest,
    ): Boolean {
        val meters = PositionPlausibility.haversineMetersE7(
            a.latitudeE7.toInt(),
            a.longitudeE7.toInt(),
            b.latitudeE7,
            b.longitudeE7,
        )
        if (meters > 1.5E7) return true
        if (meters <= 50_000.0) return false
        // A zero or negative gap is clamped to 1 ms, which makes any jump over 50 km count as too
        // fast.
        val elapsedSec = ((b.atMs - a.lastSeenMs).coerceAtLeast(1L)).toDouble() / 1000.0
        // Speed in m/s
        return (meters / elapsedSec) > 140.0
    }
}
