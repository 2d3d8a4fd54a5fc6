/*
 * Narrows the all-channels stream to one network's rows. It emits a filtered list, possibly empty,
 * for every upstream list.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the channels belonging to [id] from the all-channels stream. */
class ChannelsForNetworkFlow(
    private val source: Flow<List<ChannelListItem>>,
    private val id: String,
) : Flow<List<ChannelListItem>> {
    /**
     * The downstream collector is wrapped per collection, so each collector drives its own
     * upstream.
     */
    override suspend fun collect(collector: FlowCollector<List<ChannelListItem>>) =
        source.collect(ChannelsForNetworkCollector(collector, id))
}
