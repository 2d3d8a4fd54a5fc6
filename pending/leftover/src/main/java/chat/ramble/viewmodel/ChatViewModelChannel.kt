/*
 * Turns an optional channel id into a stream of channel values for the collector; a null id gives
 * a single null, and the flow then completes.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/** Emits the channel observed by [channelId], or null when there is none. */
public suspend fun emitChannel(
    collector: FlowCollector<Any?>,
    channelId: String?,
    viewModel: ChatViewModel,
) {
    val it: Flow<Any?> = if (channelId == null) {
        flowOf(null)
    } else {
        // transformLatest cancels the transform still running for an older channel value as soon
        // as a newer one arrives.
        viewModel.networkChannelRepository.observeById(channelId).transformLatest(
                channelLatestTransform(
                        viewModel,
                    ),
            )
    }
    collector.emitAll(it)
}
