/*
 * Declares storage for parsed environment-metric samples. Samples are written in batches and read
 * per contact as a capped list, either as a Flow that re-emits on change or once through
 * getForContact. They can also be read per channel from a start time, or as the newest reading per
 * channel. The companion constants set the bounds: a 30-day window, a per-contact row cap, and a
 * split between the newest full-resolution rows and a thinned older part.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.EnvironmentReading
import kotlinx.coroutines.flow.Flow

interface EnvironmentMetricsHistoryRepository {
    /** Persist parsed samples. */
    suspend fun insertAll(samples: List<EnvironmentMetricsSample>)

    /** Observe up to [limit] retained samples for [contactId]. */
    fun observeForContact(
        contactId: String,
        limit: Int = 748,
    ): Flow<List<EnvironmentMetricsSample>>

    /** Observe rows for [channelId] at or after [sinceMs]. */
    fun observeForChannel(
        channelId: String,
        sinceMs: Long,
    ): Flow<List<EnvironmentMetricsSample>>

    /** One-shot read of up to [limit] samples for [contactId]. */
    suspend fun getForContact(
        contactId: String,
        limit: Int = 748,
    ): List<EnvironmentMetricsSample>

    /**
     * Reactive map from channel id to the most recent [EnvironmentReading] for
     * that channel. Callers should default missing keys to `null`.
     */
    fun observeLatestForChannels(channelIds: Set<String>): Flow<Map<String, EnvironmentReading?>>

    /** Drop everything observed on [contactId]. */
    suspend fun deleteForContact(contactId: String)

    /**
     * The 748-row cap is 500 full-resolution rows plus 248 compacted rows, and at 8 compacted rows
     * per day those 248 span 31 days. That is just past the 30-day window of 2,592,000,000 ms. The
     * default limit of 748 on observeForContact and getForContact is a literal equal to
     * MAX_ROWS_PER_CONTACT; changing one does not change the other.
     */
    companion object {
        /** Retention window for environment history: 30 days. */
        const val RETENTION_MS: Long = 30L * 24L * 60L * 60L * 1000L

        /** Hard per-contact row cap. */
        const val MAX_ROWS_PER_CONTACT: Int = 748

        /** How many of the newest rows per contact are kept at full resolution. */
        const val FULL_RESOLUTION_ROWS_PER_CONTACT: Int = 500

        /** Target rows per day for the compacted (older) part of the history. */
        const val COMPACTED_ROWS_PER_DAY: Int = 8
    }
}
