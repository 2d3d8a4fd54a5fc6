/*
 * Stores and reads per-contact signal samples through SQLDelight, offering reactive flows and
 * one-shot reads. Each insert runs in a transaction that may also trim that contact's history by
 * count and by age. Whether to trim is decided by an in-memory map of per-contact last-trim times,
 * guarded by a mutex, so a contact is trimmed at most once per interval. The map is per instance
 * and starts empty, so the first insert for each contact after construction always trims.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.db.SignalSampleEntity
import chat.ramble.domain.model.SignalSample
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SqlDelightSignalSampleRepository(private val db: RambleDatabase) : SignalSampleRepository {

    /**
     * Re-runs the query whenever the table is notified as changed and maps rows on
     * Dispatchers.Default. distinctUntilChanged drops an emission when the mapped list equals the
     * previous one.
     */
    override fun observeForContact(contactId: String, limit: Int): Flow<List<SignalSample>> =
        db.signalSampleHistoryQueries.selectForContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toSample() } }
            .distinctUntilChanged()

    override fun observeForNetwork(networkId: String, sinceMs: Long, limit: Int): Flow<List<SignalSample>> =
        db.signalSampleHistoryQueries.selectForNetwork(networkId, sinceMs, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toSample() } }
            .distinctUntilChanged()

    /**
     * Runs the same query once, with no dispatcher switch, so it executes on the calling
     * coroutine's dispatcher.
     */
    override suspend fun getForContact(contactId: String, limit: Int): List<SignalSample> =
        db.signalSampleHistoryQueries.selectForContact(contactId, limit.toLong())
            .executeAsList()
            .map { it.toSample() }

    override suspend fun insert(sample: SignalSample) {
        val now = currentTimeMs()
        // Uses the same now as the gate, so the age cutoff and the recorded trim time agree.
        val cutoffMs = now - RETENTION_MAX_AGE_MS
        // Trim each contact's history at most once per TRIM_INTERVAL_MS.
        val runTrimScan = trimGate.withLock {
            // A contact never seen by this instance reads 0, which always passes the interval
            // check. Example: with the last trim at 1,000,000 and now at 1,500,000, the gap is
            // 500,000, which is below 600,000, so the scan is skipped.
            val last = lastTrimMsByContact[sample.contactId] ?: 0L
            val shouldScan = (now - last) >= TRIM_INTERVAL_MS
            if (shouldScan) lastTrimMsByContact[sample.contactId] = now
            shouldScan
        }
        // The insert and both trims commit together, so no reader sees the new row without its
        // trimming.
        db.signalSampleHistoryQueries.transaction {
            db.signalSampleHistoryQueries.insert(
                id = sample.id,
                contactId = sample.contactId,
                timestampMs = sample.timestampMs,
                rssi = sample.rssi?.toLong(),
                snr = sample.snr?.toDouble(),
                networkId = sample.networkId,
                nodeId = sample.nodeId,
            )
            if (runTrimScan) {
                db.signalSampleHistoryQueries.trimByCount(sample.contactId, RETENTION_MAX_COUNT.toLong())
                // The cutoff is now minus 2,592,000,000 ms, which is 30 days.
                db.signalSampleHistoryQueries.trimByAge(sample.contactId, cutoffMs)
            }
        }
    }

    override suspend fun deleteForContact(contactId: String) {
        db.signalSampleHistoryQueries.deleteForContact(contactId)
    }

    private val trimGate = Mutex()
    /**
     * Entries are only added or overwritten, never removed, including by deleteForContact.
     */
    private val lastTrimMsByContact = mutableMapOf<String, Long>()

    private companion object {
        /** Minimum interval between trim scans per contact. */
        const val TRIM_INTERVAL_MS = 10 * 60_000L

        /** Samples older than this (30 days) are trimmed. */
        const val RETENTION_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

        /** Maximum number of samples kept per contact. */
        const val RETENTION_MAX_COUNT = 1000
    }
}

/**
 * Narrows the nullable Long and Double columns to Int and Float, and a null stays null.
 */
private fun SignalSampleEntity.toSample(): SignalSample = SignalSample(
    id = id,
    contactId = contactId,
    timestampMs = timestampMs,
    rssi = rssi?.toInt(),
    snr = snr?.toFloat(),
    networkId = networkId,
    nodeId = nodeId,
)
