/*
 * Restricts channel item lists to the editor's network; the editor itself is passed so
 * SpecialItemsCollector reads the current network id on each list.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialItemsFlow(
    private val items: Flow<List<ChannelListItem>>,
    private val editor: ChannelEditorViewModel,
) : Flow<List<ChannelListItem>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelListItem>>) {
        items.collect(SpecialItemsCollector(collector, editor))
    }
}
