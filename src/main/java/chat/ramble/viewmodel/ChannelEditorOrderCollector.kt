/*
 * Collector for ChannelEditorOrderFlow that forwards each order string as decoded by
 * ChannelOrder.decode.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelOrder
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelEditorOrderCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Every string, repeats included, yields a fresh emission.
        downstream.emit(ChannelOrder.decode(value))
    }
}
