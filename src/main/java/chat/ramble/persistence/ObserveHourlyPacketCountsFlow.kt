/*
 * Adapts the hourly packet count query flow into a flow of packet bucket lists, collecting source
 * once per downstream collection through the matching collector.
 */
package chat.ramble.persistence

import chat.ramble.db.packetCountHourly.SelectForNetwork
import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveHourlyPacketCountsFlow(
    private val source: Flow<List<SelectForNetwork>>,
) : Flow<List<PacketBucket>> {
    override suspend fun collect(collector: FlowCollector<List<PacketBucket>>) {
        source.collect(ObserveHourlyPacketCountsCollector(collector))
    }
}
