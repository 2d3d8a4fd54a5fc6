/*
 * Adapts a nullable timestamp flow so collectors receive one plain Long for each upstream
 * emission.
 */
package chat.ramble.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Re-publishes the latest packet timestamp. */
class ObserveLastPacketForNetworkFlow(
    private val source: Flow<@JvmSuppressWildcards Long?>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // A null timestamp is emitted as 0L, and every value is forwarded unchanged in order.
        source.collect { ts -> collector.emit(ts ?: 0L) }
    }
}
