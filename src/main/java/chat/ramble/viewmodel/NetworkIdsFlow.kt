/*
 * Turns each emitted presence list into a network ID list. Every collect subscribes to source
 * afresh and hands each value to NetworkIdsCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkIdsFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<List<String>> {

    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(NetworkIdsCollector(collector))
    }
}
