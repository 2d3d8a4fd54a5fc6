/*
 * Stores per-contact environment telemetry samples in a SQLDelight table and converts each row to
 * and from the domain sample type. Reads come either as live Flows, which re-query whenever the
 * table changes, or as one-shot lists. insertAll is the only write path that prunes data. Inside
 * one transaction it adds the batch, then for each contact it drops expired rows, compacts older
 * rows and caps the row count. The toSample mapper at the end is shared by every read.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.EnvironmentMetricsHistoryEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.EnvironmentReading
import chat.ramble.domain.model.idsBeyondDailyExtremes
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed [EnvironmentMetricsHistoryRepository]. On insert, each affected contact's
 * history is trimmed by age and row count, and rows older than the hi-res window are compacted
 * via [idsBeyondDailyExtremes].
 */
class SqlDelightEnvironmentMetricsHistoryRepository(
    private val db: RambleDatabase,
) : EnvironmentMetricsHistoryRepository {
    /**
     * The Flow re-runs selectForContact whenever the table changes and maps the rows on
     * Dispatchers.Default, so every write re-emits a fresh list.
     */
    override fun observeForContact(
        contactId: String,
        limit: Int,
    ): Flow<List<EnvironmentMetricsSample>> =
        db.environmentMetricsHistoryQueries
            .selectForContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toSample() } }

    /**
     * Runs the same query once on the calling coroutine's thread, without switching dispatcher.
     */
    override suspend fun getForContact(
        contactId: String,
        limit: Int,
    ): List<EnvironmentMetricsSample> =
        db.environmentMetricsHistoryQueries
            .selectForContact(contactId, limit.toLong())
            .executeAsList()
            .map { it.toSample() }

    override fun observeForChannel(
        channelId: String,
        sinceMs: Long,
    ): Flow<List<EnvironmentMetricsSample>> =
        db.environmentMetricsHistoryQueries
            .selectForChannel(channelId, sinceMs)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toSample() } }

    /**
     * Builds one map from channel id to latest reading. Rows with a null channelId or timestampMs
     * are dropped. If two rows share a channelId, toMap keeps the later one.
     */
    override fun observeLatestForChannels(
        channelIds: Set<String>,
    ): Flow<Map<String, EnvironmentReading>> =
        db.environmentMetricsHistoryQueries
            .selectLatestByChannel(channelIds)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows
                    .mapNotNull { row ->
                        val channelId = row.channelId ?: return@mapNotNull null
                        // Readings whose isEmpty is true are filtered out below, so a channel only
                        // appears if it has at least one reported value.
                        val timestamp = row.timestampMs ?: return@mapNotNull null
                        // The wind gust, wind direction, rain_1h and SNR columns are not carried
                        // into the reading.
                        channelId to EnvironmentReading(
                            timestampMs = timestamp,
                            temperature = row.temperature?.toFloat(),
                            relativeHumidity = row.relativeHumidity?.toFloat(),
                            barometricPressure = row.barometricPressure?.toFloat(),
                            iaq = row.iaq?.toInt(),
                            windSpeed = row.windSpeed?.toFloat(),
                            rain24h = row.rain24h?.toFloat(),
                        )
                    }.filter { (_, reading) -> !reading.isEmpty }
                    .toMap()
            }.distinctUntilChanged()

    /**
     * An empty list returns before a transaction is opened.
     */
    override suspend fun insertAll(samples: List<EnvironmentMetricsSample>) {
        if (samples.isEmpty()) return
        // Retention: 30 days.
        val cutoffMs = currentTimeMs() - 2_592_000_000L
        // Inserts and pruning share one transaction, so a failure in either leaves the table
        // unchanged.
        db.environmentMetricsHistoryQueries.transaction {
            for (s in samples) {
                db.environmentMetricsHistoryQueries.insert(
                    id = s.id,
                    contactId = s.contactId,
                    channelId = s.channelId,
                    timestampMs = s.timestampMs,
                    temperature = s.temperature?.toDouble(),
                    relativeHumidity = s.relativeHumidity?.toDouble(),
                    barometricPressure = s.barometricPressure?.toDouble(),
                    iaq = s.iaq?.toLong(),
                    rxSnr = s.rxSnr?.toDouble(),
                    windSpeed = s.windSpeed?.toDouble(),
                    windGust = s.windGust?.toDouble(),
                    windDirection = s.windDirection?.toLong(),
                    rain1h = s.rain1h?.toDouble(),
                    rain24h = s.rain24h?.toDouble(),
                )
            }
            // Each contact is pruned once per batch. For example, five samples from two contacts
            // give two passes.
            for (contactId in samples.map { it.contactId }.toSet()) {
                // Expired rows go first so that compaction never looks at them. The count cap
                // comes last and applies to whatever survives both earlier steps.
                db.environmentMetricsHistoryQueries.trimByAge(contactId, cutoffMs)
                compactOlderThanWindow(contactId)
                db.environmentMetricsHistoryQueries.trimByCount(
                    contactId,
                    748L,
                )
            }
        }
    }

    /**
     * Compacts only rows older than the compaction boundary of the hi-res window, deleting those
     * reported by [idsBeyondDailyExtremes]. Rows inside the hi-res window are left untouched.
     */
    private fun compactOlderThanWindow(contactId: String) {
        val queries = db.environmentMetricsHistoryQueries
        // A null boundary returns early, which leaves this contact's older rows uncompacted.
        val boundaryMs =
            queries
                .selectCompactionBoundary(
                    contactId,
                    499L,
                ).executeAsOneOrNull() ?: return
        val candidates = queries.selectOlderThan(contactId, boundaryMs).executeAsList().map { it.toSample() }
        // Deletes are split into batches of at most 400 ids. For example, 950 ids are deleted as
        // 400, 400 and 150.
        idsBeyondDailyExtremes(candidates).chunked(400).forEach { batch ->
            queries.deleteByIds(contactId, batch)
        }
    }

    /**
     * Removes every stored row for the contact in a single call.
     */
    override suspend fun deleteForContact(contactId: String) {
        db.environmentMetricsHistoryQueries.deleteForContact(contactId)
    }
}

/*
 * Turns stored environment-metrics history rows into domain samples. Each numeric column is
 * narrowed to the type the sample model uses. Missing readings stay null.
 */
private const val DELETE_CHUNK = 400

/**
 * A null column stays null through the safe call. A present value is narrowed with toFloat or
 * toInt, so precision or range the column holds beyond that type is not kept.
 */
private fun EnvironmentMetricsHistoryEntity.toSample(): EnvironmentMetricsSample =
    EnvironmentMetricsSample(
        id = id,
        contactId = contactId,
        timestampMs = timestampMs,
        channelId = channelId,
        temperature = temperature?.toFloat(),
        relativeHumidity = relativeHumidity?.toFloat(),
        barometricPressure = barometricPressure?.toFloat(),
        iaq = iaq?.toInt(),
        rxSnr = rxSnr?.toFloat(),
        windSpeed = windSpeed?.toFloat(),
        windGust = windGust?.toFloat(),
        windDirection = windDirection?.toInt(),
        rain1h = rain1h?.toFloat(),
        rain24h = rain24h?.toFloat()
    )
