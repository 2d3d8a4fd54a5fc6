/*
 * Forwards the offers for a network into a collector, as a flatMap body would, and turns a missing
 * network into one empty list.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlin.collections.emptyList

class OffersFlatMapCollector(private val viewModel: MultiNodeViewModel) {
    suspend fun collect(collector: FlowCollector<List<*>>, net: Network?) {
        // emitAll returns only after the forwarded flow ends.
        if (net == null) collector.emitAll(flowOf(emptyList()))
        else collector.emitAll(viewModel.multiNodeManager.observeOffers(net))
    }
}
