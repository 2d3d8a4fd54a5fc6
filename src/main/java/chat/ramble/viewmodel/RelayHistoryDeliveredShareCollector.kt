/*
 * Reduces each emitted list of delivery buckets to the share of messages that did not fail, across
 * all buckets, and passes that share downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.FlowCollector

class RelayHistoryDeliveredShareCollector<T>(
    private val downstream: FlowCollector<Float?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val buckets = value as List<DeliveryBucket>
        val failed = buckets.sumOf { it.failed }
        val totalAll = buckets.sumOf { it.total }
        // An empty window emits null instead of dividing by zero,
        // e.g. totals 10 and failed 2 give (10 - 2) / 10 = 0.8.
        downstream.emit(if (totalAll == 0) null else (totalAll - failed).toFloat() / totalAll)
    }
}
