/*
 * Maps each batch of network path rows to TimestampedPath values by decoding the stored node-ID
 * list, then emits the list downstream.
 */
package chat.ramble.persistence

import chat.ramble.db.MeshCorePathsForNetwork
import chat.ramble.domain.model.TimestampedPath
import kotlinx.coroutines.flow.FlowCollector

internal class MeshCorePathsForNetworkCollector(
    private val downstream: FlowCollector<List<TimestampedPath>>,
) : FlowCollector<List<MeshCorePathsForNetwork>> {

    override suspend fun emit(value: List<MeshCorePathsForNetwork>) {
        downstream.emit(value.mapNotNull { row ->
            val nodeIds = decodeStringList(row.pathNodeIdsJson)
            // A row whose decoded node list is empty is skipped; the remaining rows keep their
            // original order.
            if (nodeIds.isEmpty()) null
            else TimestampedPath(hops = nodeIds, timestampMs = row.timestampMs)
        })
    }
}
