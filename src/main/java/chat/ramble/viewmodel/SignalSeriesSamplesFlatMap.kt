package chat.ramble.viewmodel

import chat.ramble.domain.model.SignalSample
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class SignalSeriesSamplesFlatMap(
    private val viewModel: NetworkHomeViewModel,
    private val networkId: String,
) {
    suspend fun transform(collector: FlowCollector<List<SignalSample>>, unit: Unit) {
        // Samples from the last 2 hours, at most 256
        val flow = viewModel.signalSampleRepository.observeForNetwork(
            networkId = networkId,
            sinceMs = currentTimeMs() - NetworkHomeViewModel.BANNER_WINDOW_MS,
            limit = 256,
        )
        collector.emitAll(flow)
        return
    }
}
