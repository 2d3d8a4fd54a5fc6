/*
 * Unwraps each path and placement pair, forwarding only the PathFlow, so every upstream pair still
 * produces one emission even when only the placement changed.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import kotlinx.coroutines.flow.FlowCollector

class PairFirstCollector(
    private val collector: FlowCollector<PathFlow>
) : FlowCollector<Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>> {
    override suspend fun emit(value: Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>) {
        collector.emit(value.first)
    }
}
