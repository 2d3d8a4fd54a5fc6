/*
 * Emits true for ChannelMode.TELEMETRY and false for every other mode, including NONE.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelTelemetryFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ChannelMode> {
    override suspend fun emit(value: ChannelMode) {
        collector.emit(value == ChannelMode.TELEMETRY)
    }
}
