/*
 * Reads hourly delivery-outcome buckets for a network as a Flow.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.Flow

/**
 * Read side of the [chat.ramble.domain.model.DeliveryOutcome] ledger.
 */
interface DeliveryOutcomeRepository {
    /**
     * Hourly delivery buckets for [networkId] at or after [sinceMs].
     */
    fun observeHourly(networkId: String, sinceMs: Long): Flow<List<DeliveryBucket>>

    /**
     * 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour more than a full day of hourly buckets.
     */
    companion object {
        const val RETENTION_MS = 25L * 60 * 60 * 1000
    }
}
