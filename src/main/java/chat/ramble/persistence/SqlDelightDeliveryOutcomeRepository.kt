/*
 * Exposes per-network hourly delivery counts from a SQLDelight query as a stream of domain
 * buckets. The query re-runs whenever its tables change. Rows are mapped to lists on
 * Dispatchers.Default, then converted row by row into DeliveryBucket, and the result is
 * deduplicated before it reaches collectors.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.DeliveryBucket
import chat.ramble.domain.repository.DeliveryOutcomeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class SqlDelightDeliveryOutcomeRepository(
    private val db: RambleDatabase
) : DeliveryOutcomeRepository {

    /**
     * Hourly delivery buckets for [networkId] starting at [sinceMs]; repeated
     * identical results are not re-emitted.
     */
    override fun observeHourly(networkId: String, sinceMs: Long): Flow<List<DeliveryBucket>> =
        db.deliveryOutcomeHourlyQueries.selectForNetwork(networkId, sinceMs)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map {
                    // Arguments are positional, so their order must match the DeliveryBucket
                    // constructor; the database counts come back as Long and are narrowed with
                    // toInt.
                    DeliveryBucket(
                        it.bucketStartMs,
                        it.firstTry.toInt(),
                        it.retried.toInt(),
                        it.unknownTries.toInt(),
                        it.failed.toInt(),
                        it.dmSent.toInt(),
                        it.dmAcked.toInt()
                    )
                }
            }
            .distinctUntilChanged()
}
