/*
 * Adapts any upstream flow into a flow of path-reception lists, wrapping the downstream collector
 * in a new PathReceptionFlowCollector on every collection.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PathReception
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PathReceptionFlow<T>(private val upstream: Flow<T>) : Flow<List<PathReception>> {
    override suspend fun collect(collector: FlowCollector<List<PathReception>>) {
        upstream.collect(PathReceptionFlowCollector(collector))
    }
}
