/*
 * Filters each channel list to the rows whose networkId equals the id before emitting.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ChannelsForNetworkCollector(
    private val collector: FlowCollector<List<ChannelListItem>>,
    private val id: String,
) : FlowCollector<List<ChannelListItem>> {
    override suspend fun emit(value: List<ChannelListItem>) {
        // Upstream order is kept, and a list is emitted even when nothing matches, so downstream
        // sees an empty list.
        collector.emit(value.filter { it.networkId == id })
    }
}
