/*
 * Stores and reads per-contact device telemetry samples in SQLDelight and maps rows to domain
 * samples. Reads come either as one-shot lists or as flows that re-query whenever the table
 * changes, with list mapping on Dispatchers.Default. All writes go through insertAll, which
 * inserts a batch and trims history in the same transaction. That way the count and age caps hold
 * after every write. Nullable numeric columns stay null through both conversions.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.DeviceMetricsHistoryEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.UtilizationReport
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Trim policy applied after each [SqlDelightDeviceMetricsHistoryRepository.insertAll]:
 *  - [MAX_SAMPLES_PER_CONTACT]: most-recent rows kept per contact (count cap)
 *  - [MAX_AGE_MS]: rows older than this are pruned (age cap)
 */
internal const val MAX_SAMPLES_PER_CONTACT = 500L
/**
 * Thirty days in milliseconds is 30 × 24 × 60 × 60 × 1,000 = 2,592,000,000, which exceeds
 * Int.MAX_VALUE; the leading 30L keeps the arithmetic in Long.
 */
internal const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1_000L

class SqlDelightDeviceMetricsHistoryRepository(
    private val db: RambleDatabase
) : DeviceMetricsHistoryRepository {

    /**
     * Uses the same query as getForContact, but observed; each table change re-runs it with the
     * same limit, widened to Long for the query parameter.
     */
    override fun observeForContact(contactId: String, limit: Int): Flow<List<DeviceMetricsSample>> =
        db.deviceMetricsHistoryQueries.selectForContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toSample() } }

    override suspend fun getForContact(contactId: String, limit: Int): List<DeviceMetricsSample> =
        db.deviceMetricsHistoryQueries.selectForContact(contactId, limit.toLong())
            .executeAsList()
            .map { it.toSample() }

    /**
     * Results are keyed by contactId; if the query returned several rows for one contact,
     * associate would keep the last one.
     */
    override fun observeLatestBatteryByContact(): Flow<Map<String, BatterySnapshot>> =
        db.deviceMetricsHistoryQueries.selectLatestBatteryForAllContacts()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.associate {
                    it.contactId to BatterySnapshot(
                        it.batteryLevel.toInt(),
                        it.timestampMs
                    )
                }
            }

    /**
     * Roles are passed as enum names, so the stored role values must be ContactRole.name strings
     * for rows to match.
     */
    override suspend fun getChannelUtilizationForNetwork(
        networkId: String,
        sinceMs: Long,
        roles: Collection<ContactRole>
    ): List<UtilizationReport> =
        db.deviceMetricsHistoryQueries
            .selectChannelUtilizationForNetwork(networkId, roles.map { it.name }, sinceMs)
            .executeAsList()
            .map { UtilizationReport(it.contactId, it.timestampMs, it.channelUtilization.toFloat()) }

    override suspend fun insertAll(samples: List<DeviceMetricsSample>) {
        // An empty batch returns before opening a transaction, so no trim runs.
        if (samples.isEmpty()) return
        // The cutoff is computed once, so every contact is trimmed against the same instant; for
        // example, now = 3,000,000,000 gives cutoff 408,000,000.
        val cutoffMs = currentTimeMs() - MAX_AGE_MS
        // Inserts and trims commit together, so observers never see a batch that has not yet been
        // trimmed.
        db.deviceMetricsHistoryQueries.transaction {
            // Int and Float fields are widened to Long and Double to fit the column types; nulls
            // pass through unchanged.
            samples.forEach { sample ->
                db.deviceMetricsHistoryQueries.insert(
                    id = sample.id,
                    contactId = sample.contactId,
                    timestampMs = sample.timestampMs,
                    batteryLevel = sample.batteryLevel?.toLong(),
                    voltage = sample.voltage?.toDouble(),
                    channelUtilization = sample.channelUtilization?.toDouble(),
                    rxSnr = sample.rxSnr?.toDouble()
                )
            }
            // Trim each affected contact once — count cap first, then age cap
            samples.map { it.contactId }.toSet().forEach { contactId ->
                db.deviceMetricsHistoryQueries.trimByCount(contactId, MAX_SAMPLES_PER_CONTACT)
                db.deviceMetricsHistoryQueries.trimByAge(contactId, cutoffMs)
            }
        }
    }

    /**
     * Removes all stored history for the contact, without applying either cap.
     */
    override suspend fun deleteForContact(contactId: String) {
        db.deviceMetricsHistoryQueries.deleteForContact(contactId)
    }
}

/**
 * Reverses the widening done in insertAll (Long to Int, Double to Float) and preserves nulls.
 */
private fun DeviceMetricsHistoryEntity.toSample() = DeviceMetricsSample(
    id = id,
    contactId = contactId,
    timestampMs = timestampMs,
    batteryLevel = batteryLevel?.toInt(),
    voltage = voltage?.toFloat(),
    channelUtilization = channelUtilization?.toFloat(),
    rxSnr = rxSnr?.toFloat()
)
