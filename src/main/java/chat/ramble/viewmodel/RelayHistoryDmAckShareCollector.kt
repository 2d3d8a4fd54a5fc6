/*
 * Sums DM sends and DM acks over every bucket in each emitted list and forwards their ratio to the
 * downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.FlowCollector

class RelayHistoryDmAckShareCollector<T>(
    private val downstream: FlowCollector<Float?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val buckets = value as List<DeliveryBucket>
        val attempted = buckets.sumOf { it.dmSent }
        // The cap absorbs acks outnumbering sends, e.g. 5 sent and 6 acked gives 1.2, clamped to
        // 1.0; zero sends emit null.
        downstream.emit(
            if (attempted == 0) null
            else (buckets.sumOf { it.dmAcked }.toFloat() / attempted).coerceAtMost(1f),
        )
    }
}
