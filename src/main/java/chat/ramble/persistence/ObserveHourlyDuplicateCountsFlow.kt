/*
 * Presents duplicate query results as a flow of packet bucket lists; every collection collects
 * source and hands each emission to the duplicate counts collector for conversion.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectDuplicatesForNetwork
import chat.ramble.domain.model.PacketBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveHourlyDuplicateCountsFlow(
    private val source: Flow<List<SelectDuplicatesForNetwork>>,
) : Flow<List<PacketBucket>> {
    override suspend fun collect(collector: FlowCollector<List<PacketBucket>>) {
        source.collect(ObserveHourlyDuplicateCountsCollector(collector))
    }
}
