/*
 * Stores per-node radio quality readings by network: record writes one, observeLatestForNetwork
 * streams them as a Flow, and trimAllByAge or deleteForNetwork remove rows.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.RadioQualityReading
import kotlinx.coroutines.flow.Flow

/** Noise floor and channel utilization reported by the nodes of a network. */
interface RadioQualityRepository {
    /**
     * Both measurements are nullable, so a reading can carry one value without the other.
     */
    suspend fun record(
        networkId: String,
        nodeId: String,
        timestampMs: Long,
        noiseFloorDbm: Int?,
        channelUtilization: Float?,
    )

    fun observeLatestForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int = DEFAULT_LIMIT,
    ): Flow<List<RadioQualityReading>>

    suspend fun trimAllByAge(cutoffMs: Long)

    suspend fun deleteForNetwork(networkId: String)

    companion object {
        const val DEFAULT_LIMIT = 1_000
    }
}
