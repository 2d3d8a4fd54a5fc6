/*
 * Emits the outboundPath of each incoming list's first presence downstream, and emits null for an
 * empty list rather than skipping it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

class OutboundPathCollector(
    private val collector: FlowCollector<List<String>?>,
) : FlowCollector<List<ContactNetworkPresence>> {
    override suspend fun emit(value: List<ContactNetworkPresence>) {
        collector.emit(value.firstOrNull()?.outboundPath)
    }
}
