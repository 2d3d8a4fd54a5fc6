/*
 * Builds one merged heard-data stream from a list of (network, self, target hex) triples by
 * combining the flows that the view model's liveFor gives for each triple.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class NetworkMapLiveFlatMap(private val model: NetworkMapViewModel) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        sources: List<Triple<String, String, String>>,
    ) {
        collector.emitAll(
            if (sources.isEmpty()) {
                // With no triples there are no flows to combine, so the seed value is emitted once
                // instead.
                flowOf(
                    NetworkMapViewModel.EMPTY_HEARD
                )
            } else {
                combine(
                    sources.map { (netId, selfId, toHex) ->
                        model.liveFor(
                            netId,
                            selfId,
                            toHex
                        )
                    },
                ) {
                    // Folding starts from EMPTY_HEARD, so triples A and B yield EMPTY_HEARD merged
                    // with A, then with B; combine emits only after every source has produced a
                    // value.
                    it.fold(
                        NetworkMapViewModel.EMPTY_HEARD
                    ) { acc, e -> acc.mergeWith(e) }
                }
            },
        )
    }
}
