/*
 * Converts each batch of hourly packet count rows into packet buckets of bucket start and Int
 * count, keeping row order, and emits the list downstream.
 */
package chat.ramble.persistence

import chat.ramble.db.packetCountHourly.SelectForNetwork
import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveHourlyPacketCountsCollector(
    private val collector: FlowCollector<List<PacketBucket>>,
) : FlowCollector<List<SelectForNetwork>> {
    override suspend fun emit(value: List<SelectForNetwork>) {
        collector.emit(value.map { PacketBucket(it.bucketStartMs, it.count.toInt()) })
    }
}
