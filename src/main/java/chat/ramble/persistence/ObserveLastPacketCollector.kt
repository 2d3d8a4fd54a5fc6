/*
 * Forwards only the last-packet timestamp from each query result, which may be null, to a
 * collector of nullable Longs.
 */
package chat.ramble.persistence

import chat.ramble.db.LastPacketForNetwork
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLastPacketCollector(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<LastPacketForNetwork> {
    override suspend fun emit(value: LastPacketForNetwork) {
        collector.emit(value.lastMs)
    }
}
