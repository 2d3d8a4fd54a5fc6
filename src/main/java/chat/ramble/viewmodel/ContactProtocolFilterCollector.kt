/*
 * Maps each emitted contact to its protocol. It forwards null both for a null contact and for
 * MESHCORE, so downstream cannot tell these cases apart.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ContactProtocolFilterCollector(
    private val collector: FlowCollector<NodeProtocol?>
) : FlowCollector<Contact?> {
    override suspend fun emit(value: Contact?) {
        val proto = value?.protocol?.takeIf { it != NodeProtocol.MESHCORE }
        collector.emit(proto)
    }
}
