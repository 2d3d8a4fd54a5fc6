/*
 * Turns optional channel slots into their Meshtastic hop limits, one output per slot, by
 * collecting through ChannelHopLimitCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelHopLimitFlow(private val upstream: Flow<ChatViewModel.ChannelSlot?>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(ChannelHopLimitCollector(collector))
    }
}
