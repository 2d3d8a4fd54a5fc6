/*
 * Turns several flows of channel lists into one flow of channel ids that is rebuilt whenever any
 * source flow emits.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NetworkChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

private class PinChannelOptionsFlow(
    private val flowArray: Array<Flow<List<NetworkChannel>>>,
) : Flow<List<String>> {
    /**
     * Nothing is emitted until every flow in flowArray has emitted once. After that, each new list
     * yields a fresh id list, ordered by flow position and then by list order, with duplicates
     * kept.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Flattens the latest channel lists of all flows into one list of channel ids.
        combine(*flowArray) { values ->
            values.flatMapTo(mutableListOf<String>(), { slice ->
                slice.map(NetworkChannel::id)
            })
        }.collect(collector)
    }
}
