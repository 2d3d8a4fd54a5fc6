/*
 * Forwards each contact's protocol unchanged, MESHCORE included, and emits null for a null
 * contact; no value is dropped or replaced.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ContactProtocolPlainCollector(
    private val collector: FlowCollector<NodeProtocol?>
) : FlowCollector<Contact?> {
    override suspend fun emit(value: Contact?) {
        collector.emit(value?.protocol)
    }
}
