/*
 * Converts each emitted batch of neighbour-edge query rows into domain NeighborEdge values in row
 * order and forwards them in a single emit.
 */
package chat.ramble.persistence

import chat.ramble.db.neighborEdge.SelectForNetwork
import chat.ramble.domain.model.NeighborEdge
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map SQLDelight rows to domain [NeighborEdge] values at the emit
 * boundary.
 */
internal class NeighborEdgesCollector(
    private val collector: FlowCollector<List<NeighborEdge>>,
) : FlowCollector<List<SelectForNetwork>> {
    override suspend fun emit(value: List<SelectForNetwork>) {
        // The arguments are positional, so their order must match NeighborEdge's constructor;
        // counts are narrowed to Int, and a null snrMean stays null.
        val mapped = value.map { row ->
            NeighborEdge(
                row.fromHex,
                row.toHex,
                row.lastSeenMs,
                row.observationCount.toInt(),
                row.snrMean?.toFloat(),
                row.snrCount.toInt(),
                row.snrUpdatedMs,
            )
        }
        collector.emit(mapped)
    }
}
