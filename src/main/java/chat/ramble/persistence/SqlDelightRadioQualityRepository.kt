/*
 * Persists per-node radio quality samples (noise floor and channel utilization) for a network and
 * streams recent ones back as domain readings. record runs its dedupe checks, the insert and both
 * trims in one transaction, so the trims always run after the new row is written.
 * observeLatestForNetwork re-reads the query on table changes, converts SQL Long/Double columns
 * back to Int/Float, and skips lists equal to the previous one. trimAllByAge and deleteForNetwork
 * forward single cleanup queries.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.RadioQualityReading
import chat.ramble.domain.repository.RadioQualityRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
class SqlDelightRadioQualityRepository(
    private val db: RambleDatabase,
) : RadioQualityRepository {
    /**
     * Records the present snapshot dimensions that have no sample within the
     * deduplication window, so a row may contain only the fresh half.
     */
    override suspend fun record(
        networkId: String,
        nodeId: String,
        timestampMs: Long,
        noiseFloorDbm: Int?,
        channelUtilization: Float?,
    ) {
        // With neither value present there is nothing to store, so no transaction is opened.
        if (noiseFloorDbm == null && channelUtilization == null) return

        // Keep one day of history; skip dimensions sampled within the last two minutes.
        val retentionCutoffMs = currentTimeMs() - 86_400_000L
        // Deduplication is measured from the sample's own timestamp while retention is measured
        // from the clock; for example, timestampMs 1_000_000 gives a window starting at 880_000.
        val deduplicationWindowStartMs = timestampMs - 120_000L

        db.radioQualityHistoryQueries.transaction {
            // Each dimension is checked on its own, so a recent utilization sample nulls only
            // utilization; a noise reading arriving 60 s after a utilization-only row is still
            // stored, alone.
            val freshChannelUtilization = channelUtilization?.takeUnless {
                db.radioQualityHistoryQueries.hasUtilizationSampleSince(
                    networkId = networkId,
                    nodeId = nodeId,
                    sinceMs = deduplicationWindowStartMs,
                ).executeAsOne()
            }
            val freshNoiseFloor = noiseFloorDbm?.takeUnless {
                db.radioQualityHistoryQueries.hasNoiseSampleSince(
                    networkId = networkId,
                    nodeId = nodeId,
                    sinceMs = deduplicationWindowStartMs,
                ).executeAsOne()
            }
            // This leaves only the transaction lambda, so record returns without inserting or
            // trimming.
            if (freshChannelUtilization == null && freshNoiseFloor == null) return@transaction

            // The UUID suffix keeps ids distinct when one node reports twice with the same
            // timestamp.
            db.radioQualityHistoryQueries.insert(
                id = "$networkId:$nodeId:$timestampMs:${generateUuid()}",
                networkId = networkId,
                nodeId = nodeId,
                timestampMs = timestampMs,
                noiseFloorDbm = freshNoiseFloor?.toLong(),
                channelUtilization = freshChannelUtilization?.toDouble(),
            )
            // Both trims take this network and node as arguments, so other nodes' history is not
            // passed to them.
            db.radioQualityHistoryQueries.trimByCount(
                networkId = networkId,
                nodeId = nodeId,
                keep = 900L,
            )
            db.radioQualityHistoryQueries.trimByAge(
                networkId = networkId,
                nodeId = nodeId,
                cutoffMs = retentionCutoffMs,
            )
        }
    }

    /**
     * Query notifications pass through debounceAfterFirst at 500 ms before rows are read on
     * Dispatchers.Default, and distinctUntilChanged then suppresses a list equal to the last one
     * emitted.
     */
    override fun observeLatestForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int,
    ): Flow<List<RadioQualityReading>> = db.radioQualityHistoryQueries
        .latestSamplesForNetwork(
            networkId = networkId,
            sinceMs = sinceMs,
            limit = limit.toLong(),
        )
        .asFlow()
        .debounceAfterFirst(500L)
        .mapToList(Dispatchers.Default)
        .map { rows ->
            rows.map { row ->
                RadioQualityReading(
                    nodeId = row.nodeId,
                    timestampMs = row.timestampMs,
                    noiseFloorDbm = row.noiseFloorDbm?.toInt(),
                    channelUtilization = row.channelUtilization?.toFloat(),
                )
            }
        }
        .distinctUntilChanged()

    override suspend fun trimAllByAge(cutoffMs: Long) {
        db.radioQualityHistoryQueries.trimAllByAge(cutoffMs)
    }

    override suspend fun deleteForNetwork(networkId: String) {
        db.radioQualityHistoryQueries.deleteForNetwork(networkId)
    }

}
