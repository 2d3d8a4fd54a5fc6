/*
 * This is a cold wrapper, so nothing runs until collect is called. Each collect subscribes to the
 * upstream contact flow once and filters every value through ContactProtocolFilterCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the contact's [NodeProtocol]; [NodeProtocol.MESHCORE] maps to null. */
class ContactProtocolFlow(
    private val upstream: Flow<Contact?>
) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) {
        upstream.collect(ContactProtocolFilterCollector(collector))
    }
}
