/*
 * Exposes network path rows as a flow of TimestampedPath lists, passing each upstream emission
 * through MeshCorePathsForNetworkCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.MeshCorePathsForNetwork
import chat.ramble.domain.model.TimestampedPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that emits the stored paths of the network, skipping empty ones. */
internal class MeshCorePathsForNetworkFlow(
    private val upstream: Flow<List<MeshCorePathsForNetwork>>,
) : Flow<List<TimestampedPath>> {
    override suspend fun collect(collector: FlowCollector<List<TimestampedPath>>) {
        // A new collector per collect call means concurrent collections never share one wrapper.
        upstream.collect(MeshCorePathsForNetworkCollector(collector))
    }
}
