package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class SignalSeriesRelaysFlatMap(
    private val viewModel: NetworkHomeViewModel,
    private val networkId: String,
) {
    suspend fun transform(collector: FlowCollector<List<RelaySignalReading>>, unit: Unit) {
        // Relay readings from the last 2 hours, at most 256
        val flow = viewModel.relaySignalRepository.observeLatestForNetwork(
            networkId = networkId,
            sinceMs = currentTimeMs() - NetworkHomeViewModel.BANNER_WINDOW_MS,
            limit = 256,
        )
        collector.emitAll(flow)
        return
    }
}
