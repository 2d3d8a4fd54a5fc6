/*
 * Stores per-relay signal readings by network: record writes one, observeLatestForNetwork streams
 * them as a Flow, and trimAllByAge or deleteForNetwork remove rows.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.RelaySignalReading
import kotlinx.coroutines.flow.Flow

/** Signal readings of the relays heard on a network. */
interface RelaySignalRepository {
    suspend fun record(
        networkId: String,
        nodeId: String,
        relayHex: String,
        timestampMs: Long,
        rssi: Int?,
        snr: Float?,
    )

    /**
     * sinceMs bounds the readings by time, and limit caps the list at 1,000 by default.
     */
    fun observeLatestForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int = DEFAULT_LIMIT,
    ): Flow<List<RelaySignalReading>>

    suspend fun trimAllByAge(cutoffMs: Long)

    suspend fun deleteForNetwork(networkId: String)

    companion object {
        const val DEFAULT_LIMIT = 1_000
    }
}
