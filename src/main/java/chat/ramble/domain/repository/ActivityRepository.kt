/*
 * Declares the storage contract for activity records and packet statistics. Callers write records
 * through the insert and relay-merge methods, patch traceroute results in place by record id, and
 * read everything back as Flows that emit whole lists scoped by node, channel, contact or network.
 * Packet counts go in as tallies through addPacketTallies and come back as time buckets, with
 * sinceMs bounding each query. Rows are removed only by the explicit delete and trim calls, and
 * the companion constants expose the retention horizons to callers.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.PacketBucket
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketTally
import kotlinx.coroutines.flow.Flow

interface ActivityRepository {
    fun observeForNode(nodeId: String): Flow<List<ActivityRecord>>
    /**
     * channelId and nodeId together scope the list, and includeNodeScoped chooses whether
     * node-scoped records are added to it.
     */
    fun observeForChannel(
        channelId: String,
        nodeId: String,
        includeNodeScoped: Boolean,
    ): Flow<List<ActivityRecord>>

    suspend fun insertAll(records: List<ActivityRecord>)
    suspend fun insert(record: ActivityRecord)
    suspend fun insertOrMergeRelay(record: ActivityRecord): Boolean
    /**
     * Batch form of insertOrMergeRelay; it returns a list of records instead of one Boolean per
     * input.
     */
    suspend fun insertOrMergeRelayAll(records: List<ActivityRecord>): List<ActivityRecord>
    suspend fun deleteForNode(nodeId: String)
    suspend fun trimForNode(nodeId: String)
    suspend fun deleteForContact(contactId: String, types: Set<ActivityType>)

    /**
     * limit caps the number of records in each emitted list.
     */
    fun observeRecentForContact(contactId: String, limit: Int): Flow<List<ActivityRecord>>
    fun observeRecentTraceroutesForContact(contactId: String, limit: Int): Flow<List<ActivityRecord>>
    fun observeRecentTraceroutesForNetwork(networkId: String, limit: Int): Flow<List<ActivityRecord>>
    /**
     * Returns null for an unknown id; updateRoundTrip and updateTraceData patch a record by this
     * same id.
     */
    suspend fun getById(id: String): ActivityRecord?
    suspend fun updateRoundTrip(id: String, roundTripMs: Long)

    /** Stores the route data, SNR values and round trip of a traceroute record. */
    suspend fun updateTraceData(
        id: String,
        routeData: String?,
        routeBackData: String?,
        rxSnr: Float?,
        targetSnr: Float?,
        roundTripMs: Long?,
    )

    /**
     * Hourly packet counts for a network since [sinceMs].
     */
    fun observeHourlyPacketCounts(networkId: String, sinceMs: Long): Flow<List<PacketBucket>>

    /**
     * Timestamp (epoch-ms UTC) of the newest received packet on [networkId],
     * or null if none yet.
     */
    fun observeLastPacketForNetwork(networkId: String): Flow<Long?>

    /**
     * Hourly number of RX packets that repeated a packet we already carry
     * since [sinceMs].
     */
    fun observeHourlyDuplicateCounts(networkId: String, sinceMs: Long): Flow<List<PacketBucket>>

    /**
     * Packet counts bucketed at [bucketMs] granularity since [sinceMs].
     */
    fun observePacketCountBuckets(
        networkId: String,
        bucketMs: Long,
        sinceMs: Long,
    ): Flow<List<PacketBucket>>

    /**
     * Adds [tallies] to the stored packet counts.
     */
    suspend fun addPacketTallies(tallies: List<PacketTally>)

    /**
     * Per-day packet counts for [contactId] since [sinceMs].
     */
    fun observePacketDaysForContact(contactId: String, sinceMs: Long): Flow<List<PacketDayCount>>

    /**
     * Deletes telemetry activity for [contactId]; [deviceMetrics] and
     * [environment] select the kinds of telemetry involved.
     */
    suspend fun deleteTelemetryForContact(
        contactId: String,
        deviceMetrics: Boolean,
        environment: Boolean,
    )

    /**
     * PACKET_COUNT_RETENTION_MS works out to 25 × 60 × 60 × 1000 = 90,000,000 ms, the same value
     * as DeliveryOutcomeRepository.RETENTION_MS; the L suffix makes the arithmetic Long.
     */
    companion object {
        // Companion constants can be read as ActivityRepository.PACKET_HISTORY_DAYS without any
        // instance of the repository.
        const val PACKET_HISTORY_DAYS = 14

        /** Retention horizon for packet-count signals (25 hours). */
        const val PACKET_COUNT_RETENTION_MS = 25L * 60 * 60 * 1000
    }
}
