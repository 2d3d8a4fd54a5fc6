/*
 * A cold flow over path and placement pairs that delegates all collection to
 * PathPlacementMapCollector. Because of this, the map is rebuilt on every upstream emission rather
 * than cached.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Builds a [PathFlowMap] from each path and its node placement. */
class PathPlacementMapFlow(
    private val upstream: Flow<Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>>
) : Flow<PathFlowMap> {
    override suspend fun collect(collector: FlowCollector<PathFlowMap>) {
        upstream.collect(PathPlacementMapCollector(collector))
    }
}
