/*
 * Restricts channel item lists to the editor's network; the editor itself is passed so
 * ChannelEditorItemsCollector reads the current network id on each list.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelEditorItemsFlow(
    private val items: Flow<List<ChannelListItem>>,
    private val editor: ChannelEditorViewModel,
) : Flow<List<ChannelListItem>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelListItem>>) {
        items.collect(ChannelEditorItemsCollector(collector, editor))
    }
}
