/*
 * Turns each batch of per-network duplicate query rows into packet buckets holding the bucket
 * start and the duplicate count converted from Long to Int, then forwards the list.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectDuplicatesForNetwork
import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveHourlyDuplicateCountsCollector(
    private val collector: FlowCollector<List<PacketBucket>>,
) : FlowCollector<List<SelectDuplicatesForNetwork>> {
    override suspend fun emit(value: List<SelectDuplicatesForNetwork>) {
        collector.emit(value.map { PacketBucket(it.bucketStartMs, it.duplicates.toInt()) })
    }
}
