/*
 * Keeps a rolling per-contact history of device-metrics samples. Samples arrive in batches through
 * insertAll and are read back newest-limited, either once or as a Flow, along with a per-contact
 * latest-battery map and network-wide channel-utilization reports filtered by contact role. Both
 * the default read limit of 500 and MAX_ROWS_PER_CONTACT equal 500, so a default read can return a
 * contact's whole capped history.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.UtilizationReport
import kotlinx.coroutines.flow.Flow

/**
 * Persistence for [chat.ramble.domain.model.DeviceMetricsSample] history per
 * contact, kept to a rolling window (see [RETENTION_MS]/[MAX_ROWS_PER_CONTACT]).
 */
interface DeviceMetricsHistoryRepository {
    /**
     * Last [limit] samples for [contactId].
     */
    suspend fun getForContact(contactId: String, limit: Int = 500): List<DeviceMetricsSample>

    /** Reactive variant of [getForContact]. */
    fun observeForContact(contactId: String, limit: Int = 500): Flow<List<DeviceMetricsSample>>

    /**
     * Channel-utilization reports for [networkId] relative to [sinceMs],
     * limited to contacts with one of the given [roles].
     */
    suspend fun getChannelUtilizationForNetwork(
        networkId: String,
        sinceMs: Long,
        roles: Collection<ContactRole>,
    ): List<UtilizationReport>

    /** Drop every sample for [contactId]. */
    suspend fun deleteForContact(contactId: String)

    /**
     * Append every sample in [samples].
     */
    suspend fun insertAll(samples: List<DeviceMetricsSample>)

    /**
     * Reactive "current battery per contact" snapshot.
     */
    fun observeLatestBatteryByContact(): Flow<Map<String, BatterySnapshot>>

    /**
     * RETENTION_MS is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, above Int's maximum of
     * 2,147,483,647, so the L suffixes are what keep this product from overflowing.
     */
    companion object {
        /** Rolling retention window for device-metrics telemetry samples. */
        const val RETENTION_MS = 30L * 24L * 60L * 60L * 1000L // 30 days

        /** Upper bound on rows kept per contact. */
        const val MAX_ROWS_PER_CONTACT = 500
    }
}
