/*
 * Derives a flow of the contact's protocol from a nullable contact flow. Each collect call
 * subscribes to the source again through ContactDetailProtocolCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailProtocolFlow(private val upstream: Flow<Contact?>) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) = upstream.collect(ContactDetailProtocolCollector<Any?>(collector))
}
