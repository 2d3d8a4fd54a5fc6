/*
 * Downstream collector for the snapshot projection: each HomeSnapshot is passed through callee and
 * the result emitted, one to one, in order.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class NetworkHomeSnapshotProjectionCollector<T>(
    private val downstream: FlowCollector<T>,
    private val callee: (NetworkHomeViewModel.HomeSnapshot) -> T,
) : FlowCollector<NetworkHomeViewModel.HomeSnapshot> {
    override suspend fun emit(value: NetworkHomeViewModel.HomeSnapshot) {
        downstream.emit(this.callee.invoke(value))
    }
}
