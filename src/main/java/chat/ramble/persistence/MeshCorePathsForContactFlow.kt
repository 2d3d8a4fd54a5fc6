/*
 * Exposes contact path rows as a flow of TimestampedPath lists by routing every upstream emission
 * through MeshCorePathsForContactCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.MeshCorePathsForContact
import chat.ramble.domain.model.TimestampedPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that emits the stored paths of a contact, skipping empty ones. */
internal class MeshCorePathsForContactFlow(
    private val upstream: Flow<List<MeshCorePathsForContact>>,
) : Flow<List<TimestampedPath>> {
    override suspend fun collect(collector: FlowCollector<List<TimestampedPath>>) {
        // Each collect call wraps its own collector, so separate collections share no state.
        upstream.collect(MeshCorePathsForContactCollector(collector))
    }
}
