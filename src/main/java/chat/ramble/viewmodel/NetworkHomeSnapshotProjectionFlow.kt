/*
 * Flow that projects each HomeSnapshot through callee on collection; it is cold, so each collector
 * re-collects upstream independently.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NetworkHomeSnapshotProjectionFlow(
    private val upstream: Flow<NetworkHomeViewModel.HomeSnapshot>,
    private val callee: (NetworkHomeViewModel.HomeSnapshot) -> Any?,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(NetworkHomeSnapshotProjectionCollector<Any?>(collector, callee))
    }
}
