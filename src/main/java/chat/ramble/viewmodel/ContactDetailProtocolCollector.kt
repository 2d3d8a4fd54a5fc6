/*
 * Passes each contact's protocol downstream. A null contact emits null rather than being skipped,
 * so collectors see its absence.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailProtocolCollector<T>(private val downstream: FlowCollector<NodeProtocol?>) : FlowCollector<Contact?> {
    override suspend fun emit(value: Contact?): Unit = downstream.emit(value?.protocol)
}
