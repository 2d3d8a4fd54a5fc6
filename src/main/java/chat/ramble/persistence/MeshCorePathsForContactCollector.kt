/*
 * Maps each batch of contact path rows to TimestampedPath values by decoding the stored node-ID
 * list, then emits the result downstream.
 */
package chat.ramble.persistence

import chat.ramble.db.MeshCorePathsForContact
import chat.ramble.domain.model.TimestampedPath
import kotlinx.coroutines.flow.FlowCollector

internal class MeshCorePathsForContactCollector(
    private val downstream: FlowCollector<List<TimestampedPath>>,
) : FlowCollector<List<MeshCorePathsForContact>> {

    override suspend fun emit(value: List<MeshCorePathsForContact>) {
        downstream.emit(value.mapNotNull { row ->
            val nodeIds = decodeStringList(row.pathNodeIdsJson)
            // Rows that decode to no node IDs are left out, so the output keeps input order but
            // may be shorter or empty.
            if (nodeIds.isEmpty()) null
            else TimestampedPath(hops = nodeIds, timestampMs = row.timestampMs)
        })
    }
}
