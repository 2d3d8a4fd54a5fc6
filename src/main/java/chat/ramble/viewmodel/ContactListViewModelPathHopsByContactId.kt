/*
 * Feeds a flow with per-contact hop counts that the view model computes over the enabled network
 * ids.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Recomputes and emits the hop counts every ten minutes until cancelled.
internal suspend fun FlowCollector<Map<String, Int>>.pathHopsByContactId(
    viewModel: ContactListViewModel,
    enabledNetworkIds: List<String>,
) {
    while (true) {
        // The first emission comes before any delay.
        emit(viewModel.computePathHops(enabledNetworkIds))
        delay(600_000L)
    }
}
