/*
 * Declares hop-count history storage. Samples are inserted one at a time, observed per contact
 * from a start time, and removed either per contact or by an age sweep across all contacts. The
 * companion bounds each contact by a one-week window and a row cap.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.HopSample
import kotlinx.coroutines.flow.Flow

/**
 * Persistent hop-count history per contact, bounded by
 * [MAX_ROWS_PER_CONTACT] and [RETENTION_MS].
 */
interface HopSampleRepository {
    /** Insert an observed hop sample. */
    suspend fun insert(sample: HopSample)

    /**
     * Observe up to [limit] samples for [contactId] observed at or after
     * [sinceMs].
     */
    fun observeForContact(
        contactId: String,
        sinceMs: Long,
        limit: Int = MAX_ROWS_PER_CONTACT,
    ): Flow<List<HopSample>>

    /** Drop every sample for [contactId]. */
    suspend fun deleteForContact(contactId: String)

    /** Sweep all contacts for rows past [RETENTION_MS]. */
    suspend fun trimAllByAge()

    /**
     * At one sample per 3 minutes (180,000 ms), a week of 604,800,000 ms holds at most 3,360 rows,
     * which is below the 4,000 cap. WINDOW_SCAN_LIMIT equals the cap, so one window scan can cover
     * every row a contact may hold.
     */
    companion object {
        /** Keep one week of hop history. */
        const val RETENTION_MS: Long = 7L * 24L * 60L * 60L * 1000L

        /** Hard per-contact ceiling, independent of age. */
        const val MAX_ROWS_PER_CONTACT: Int = 4_000

        /** Minimum spacing between persisted samples for the same contact. */
        const val MIN_SAMPLE_INTERVAL_MS: Long = 3L * 60L * 1000L

        /** Max rows scanned per query window. */
        const val WINDOW_SCAN_LIMIT: Int = MAX_ROWS_PER_CONTACT
    }
}
