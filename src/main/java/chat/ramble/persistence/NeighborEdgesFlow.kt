/*
 * Presents a flow of query-row lists as a flow of NeighborEdge lists; collecting it collects
 * upstream through NeighborEdgesCollector, which maps the rows of each emission.
 */
package chat.ramble.persistence

import chat.ramble.db.neighborEdge.SelectForNetwork
import chat.ramble.domain.model.NeighborEdge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map SQLDelight [SelectForNetwork] rows to domain [NeighborEdge]
 * values at the emit boundary. Type conversions here:
 *   - `observationCount` → `Int`
 *   - `snrMean: Double?` → `Float?`
 *   - `snrCount` → `Int`
 */
internal class NeighborEdgesFlow(
    private val upstream: Flow<List<SelectForNetwork>>,
) : Flow<List<NeighborEdge>> {
    override suspend fun collect(collector: FlowCollector<List<NeighborEdge>>) {
        // The mapping runs in the collecting coroutine.
        upstream.collect(NeighborEdgesCollector(collector))
    }
}
