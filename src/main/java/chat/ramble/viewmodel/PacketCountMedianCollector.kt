/*
 * For each emitted bucket list, converts every count to Float and forwards the median of those
 * counts as a Float?.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket
import chat.ramble.util.median
import kotlinx.coroutines.flow.FlowCollector

class PacketCountMedianCollector<T>(
    private val flowCollector: FlowCollector<Float?>,
) : FlowCollector<T> {
    override suspend fun emit(buckets: T) {
        val f = median((buckets as List<PacketBucket>).map { it.count.toFloat() })
        flowCollector.emit(f)
    }
}
