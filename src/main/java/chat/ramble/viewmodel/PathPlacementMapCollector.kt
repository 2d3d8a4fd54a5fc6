/*
 * Builds one PathFlowMap per upstream path and placement pair. It passes the path and the
 * placement's placeOf to buildPathFlowMap and emits the resulting map to the downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.buildPathFlowMap
import kotlinx.coroutines.flow.FlowCollector

class PathPlacementMapCollector(
    private val collector: FlowCollector<PathFlowMap>
) : FlowCollector<Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>> {
    override suspend fun emit(value: Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>) {
        collector.emit(buildPathFlowMap(value.first, value.second.placeOf))
    }
}
