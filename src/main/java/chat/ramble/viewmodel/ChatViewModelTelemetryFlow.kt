/*
 * Derives a Boolean per channel mode by wrapping each downstream collector in
 * ChatViewModelTelemetryFlowCollector when collected, one output per upstream mode.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelTelemetryFlow(
    private val upstream: Flow<ChannelMode>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ChatViewModelTelemetryFlowCollector(collector))
    }
}
