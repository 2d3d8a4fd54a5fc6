/*
 * Emits true only when the contact is present and its protocol equals MESHCORE. A null contact
 * emits false, not null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailIsMeshCoreCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Contact?> {
    override suspend fun emit(value: Contact?): Unit = downstream.emit(value?.protocol == NodeProtocol.MESHCORE)
}
