/*
 * Stores per-relay signal samples (RSSI and SNR) for a network and streams recent ones back as
 * domain readings, keyed by relayHex rather than by node. record deduplicates, inserts and trims
 * inside one transaction. observeLatestForNetwork maps rows to RelaySignalReading, narrowing
 * Long/Double columns to Int/Float, and drops repeated equal lists.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
class SqlDelightRelaySignalRepository(
    private val db: RambleDatabase,
) : RelaySignalRepository {
    override suspend fun record(
        networkId: String,
        nodeId: String,
        relayHex: String,
        timestampMs: Long,
        rssi: Int?,
        snr: Float?,
    ) {
        // Keep one day of history; skip relays sampled within the last two minutes.
        val cutoffTimestampMs = currentTimeMs() - 86_400_000L
        db.relaySignalHistoryQueries.transaction {
            // The check is per relay within the network and covers the whole sample, so a recent
            // row suppresses both rssi and snr; for example, timestampMs 500_000 checks from
            // 380_000 onward.
            val alreadyRecorded = db.relaySignalHistoryQueries.hasSampleSince(
                networkId = networkId,
                relayHex = relayHex,
                sinceMs = timestampMs - 120_000L,
            ).executeAsOne()
            // This exits only the transaction lambda, so nothing is inserted or trimmed.
            if (alreadyRecorded) return@transaction

            // The row is written even when rssi and snr are both null, since nothing here checks
            // them.
            db.relaySignalHistoryQueries.insert(
                id = "$networkId:$relayHex:$timestampMs:${generateUuid()}",
                networkId = networkId,
                nodeId = nodeId,
                relayHex = relayHex,
                timestampMs = timestampMs,
                rssi = rssi?.toLong(),
                snr = snr?.toDouble(),
            )
            // Trims are scoped to this network and relayHex, and the count cap here is 800
            // samples.
            db.relaySignalHistoryQueries.trimByCount(
                networkId = networkId,
                relayHex = relayHex,
                keep = 800L,
            )
            db.relaySignalHistoryQueries.trimByAge(
                networkId = networkId,
                relayHex = relayHex,
                cutoffMs = cutoffTimestampMs,
            )
        }
    }

    /**
     * Change notifications pass through debounceAfterFirst with QUERY_DEBOUNCE_MS before rows are
     * read on Dispatchers.Default.
     */
    override fun observeLatestForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int,
    ): Flow<List<RelaySignalReading>> = db.relaySignalHistoryQueries
        .latestSamplesForNetwork(networkId, sinceMs, limit.toLong())
        .asFlow()
        .debounceAfterFirst(QUERY_DEBOUNCE_MS)
        .mapToList(Dispatchers.Default)
        .map { rows ->
            rows.map { row ->
                RelaySignalReading(
                    relayHex = row.relayHex,
                    timestampMs = row.timestampMs,
                    rssi = row.rssi?.toInt(),
                    snr = row.snr?.toFloat(),
                )
            }
        }
        .distinctUntilChanged()

    override suspend fun trimAllByAge(cutoffMs: Long) {
        db.relaySignalHistoryQueries.trimAllByAge(cutoffMs)
    }

    override suspend fun deleteForNetwork(networkId: String) {
        db.relaySignalHistoryQueries.deleteForNetwork(networkId)
    }

    companion object {
        /**
         * The radio quality repository uses the same 500 ms as a literal.
         */
        const val QUERY_DEBOUNCE_MS = 500L
    }
}
