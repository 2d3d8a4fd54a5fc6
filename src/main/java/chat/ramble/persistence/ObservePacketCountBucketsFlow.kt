/*
 * Converts database bucket rows into domain PacketBucket values and emits one mapped list for each
 * list the source query emits.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import chat.ramble.db.PacketCountBuckets

class ObservePacketCountBucketsFlow(
    private val source: Flow<List<PacketCountBuckets>>,
    private val bucketMs: Long,
) : Flow<List<PacketBucket>> {
    override suspend fun collect(collector: FlowCollector<List<PacketBucket>>) {
        // Each row's bucket is an index that is scaled to a start time, so bucket 5 with bucketMs
        // 60000 gives 300000. Each cnt is narrowed to Int.
        source.collect { rows ->
            val mapped = rows.map { row ->
                PacketBucket(bucketStartMs = row.bucket * bucketMs, count = row.cnt.toInt())
            }
            collector.emit(mapped)
        }
    }
}
