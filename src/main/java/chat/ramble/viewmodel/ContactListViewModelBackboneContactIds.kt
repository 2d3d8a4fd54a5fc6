/*
 * Feeds a flow with backbone contact ids that the view model computes for the given network and
 * protocol pairs.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Recomputes and emits the backbone set every ten minutes until cancelled.
internal suspend fun FlowCollector<Set<String>>.backboneContactIds(
    viewModel: ContactListViewModel,
    networks: List<Pair<String, NodeProtocol>>,
) {
    while (true) {
        // The first emission comes before any delay.
        emit(viewModel.computeBackbone(networks))
        delay(600_000L)
    }
}
