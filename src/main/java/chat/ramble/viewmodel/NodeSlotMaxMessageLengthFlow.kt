/*
 * Maps each upstream NodeSlotInfo to its maximum message length, with one emission per upstream
 * value and no state kept.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: extracts the slot's max message length. */
internal class NodeSlotMaxMessageLengthFlow(private val upstream: Flow<ChatViewModel.NodeSlotInfo>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Equal lengths in a row are all emitted, since nothing here filters duplicates.
        upstream.collect { slotInfo ->
            collector.emit(slotInfo.maxMessageLength)
        }
    }
}
