/*
 * Builds an ID-to-name map from each network list and emits it downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkNamesCollector(
    private val collector: FlowCollector<Map<String, String>>,
) : FlowCollector<List<Network>> {

    override suspend fun emit(value: List<Network>) {
        // When two networks share an ID, the later network's name wins.
        collector.emit(value.associate { network -> network.id to network.name })
    }
}
