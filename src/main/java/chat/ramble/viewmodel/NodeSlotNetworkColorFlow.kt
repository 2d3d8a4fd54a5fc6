/*
 * Maps each upstream NodeSlotInfo to its nullable ARGB color, with exactly one emission per
 * upstream value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: extracts the slot's network color ARGB. */
internal class NodeSlotNetworkColorFlow(private val upstream: Flow<ChatViewModel.NodeSlotInfo>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // A null color is passed on to the collector, not dropped.
        upstream.collect { slotInfo ->
            collector.emit(slotInfo.networkColorArgb)
        }
    }
}
