/*
 * Splits each bucket list's successes into first-try and retried counts and emits the first-try
 * share of all attempts downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.FlowCollector

class RelayHistoryFirstTryShareCollector<T>(
    private val downstream: FlowCollector<Float?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val buckets = value as List<DeliveryBucket>
        val firstTrySucceeded = buckets.sumOf { it.firstTry }
        val retrySucceeded = buckets.sumOf { it.retried }
        val succeeded = firstTrySucceeded + retrySucceeded
        // Attempts are rebuilt from the parts rather than read from a bucket total: first-try 6,
        // retried 2, failed 2 gives 10 attempts.
        val attempted = succeeded + buckets.sumOf { it.failed }
        // That example yields 6 / 10 = 0.6; only failures, such as 0, 0 and 3, emit null.
        downstream.emit(
            if (attempted == 0 || succeeded == 0) null else firstTrySucceeded.toFloat() / attempted,
        )
    }
}
