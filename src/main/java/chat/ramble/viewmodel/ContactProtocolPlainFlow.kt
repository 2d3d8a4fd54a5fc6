/*
 * This is the counterpart of ContactProtocolFlow without the MESHCORE filter. Each collect
 * subscribes to the upstream contact flow and maps every value through
 * ContactProtocolPlainCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the loaded contact's [NodeProtocol], or null when there is no contact. */
class ContactProtocolPlainFlow(
    private val upstream: Flow<Contact?>
) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) {
        upstream.collect(ContactProtocolPlainCollector(collector))
    }
}
