/*
 * Reduces each presence list to its network IDs for the wrapped collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkIdsCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<ContactNetworkPresence>> {

    override suspend fun emit(value: List<ContactNetworkPresence>) {
        // Presences on b, a, b emit [a, b], so input order and repeats don't change the output.
        val networkIds = value.map(ContactNetworkPresence::networkId).distinct().sorted()
        collector.emit(networkIds)
    }
}
