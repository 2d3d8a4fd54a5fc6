/*
 * Unwraps each emitted RelayState to its relays list and forwards it to the wrapped collector;
 * non-RelayState values make the cast throw.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalSeries
import kotlinx.coroutines.flow.FlowCollector

class RelaysCollector<T>(
    private val relaysFlowCollector: FlowCollector<List<RelaySignalSeries>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val relays = (value as RelayHistoryViewModel.RelayState).relays
        relaysFlowCollector.emit(relays)
    }
}
