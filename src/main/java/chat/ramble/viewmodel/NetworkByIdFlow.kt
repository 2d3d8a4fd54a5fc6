/*
 * Narrows a stream of network lists to the single network with the given id. It emits on every
 * upstream list, so a missing network shows up as null rather than being skipped.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the network matching [id] from the full networks stream, or null if none matches. */
class NetworkByIdFlow(
    private val source: Flow<List<Network>>,
    private val id: String,
) : Flow<Network?> {
    /**
     * Each collect starts its own upstream collection; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Network?>) =
        source.collect(NetworkByIdCollector(collector, id))
}
