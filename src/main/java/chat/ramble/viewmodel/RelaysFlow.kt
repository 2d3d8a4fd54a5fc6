/*
 * Maps a RelayState flow to its relays lists: each collect starts a new collection of state and
 * forwards every emission through RelaysCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalSeries
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelaysFlow(
    private val state: Flow<RelayHistoryViewModel.RelayState>,
) : Flow<List<RelaySignalSeries>> {
    override suspend fun collect(relaysFlowCollector: FlowCollector<List<RelaySignalSeries>>) {
        state.collect(RelaysCollector(relaysFlowCollector))
    }
}
