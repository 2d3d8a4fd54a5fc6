/*
 * Forwards the first element of every incoming presence list downstream, and sends null for an
 * empty list rather than skipping it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

class FirstOrNullPresenceCollector(
    private val collector: FlowCollector<ContactNetworkPresence?>,
) : FlowCollector<List<ContactNetworkPresence>> {
    override suspend fun emit(value: List<ContactNetworkPresence>) {
        collector.emit(value.firstOrNull())
    }
}
