/*
 * Collector behind ChannelEditorItemsFlow that filters each list by network.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelEditorItemsCollector(
    private val downstream: FlowCollector<List<ChannelListItem>>,
    private val editor: ChannelEditorViewModel,
) : FlowCollector<List<ChannelListItem>> {
    override suspend fun emit(value: List<ChannelListItem>) {
        // networkId is read on every list; if nothing matches, an empty list is still emitted.
        downstream.emit(value.filter { it.networkId == editor.networkId })
    }
}
