/*
 * Derives a flow of the contact's protocol from a nullable contact flow. Each collect call
 * subscribes to the source again through ContactDetailMap5Collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailMap5(private val f: Flow<Contact?>) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) = f.collect(ContactDetailMap5Collector<Any?>(collector))
}
