/*
 * Feeds one network's relay readings from the repository into the collector, covering a fixed
 * window back from call time.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class RecentRelayReadingsFlatMap(
    private val viewModel: NetworkHomeViewModel,
    private val networkId: String,
) {
    suspend fun transform(collector: FlowCollector<List<RelaySignalReading>>, unit: Unit) {
        // Relay readings from the last 24 hours, default limit
        val flow = viewModel.relaySignalRepository.observeLatestForNetwork(
            networkId = networkId,
            sinceMs = currentTimeMs() - 86_400_000L,
        )
        // emitAll keeps collecting the repository flow, and the cutoff stays fixed at the value
        // taken before this call.
        collector.emitAll(flow)
        return
    }
}
