/*
 * Narrows a stream of network snapshots to one network, emitting once for every snapshot even when
 * the result is unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Picks the network with the given id from each snapshot of all networks,
 * emitting null when it is not present.
 */
private class OffersForNetworkFlow(
    private val source: Flow<List<Network>>,
    private val networkId: String,
) : Flow<Network?> {
    override suspend fun collect(collector: FlowCollector<Network?>) {
        // If several networks share the id, the first one wins; an empty snapshot emits null.
        source.collect { nets -> collector.emit(nets.firstOrNull { it.id == networkId }) }
    }
}
