/*
 * Exposes the outbound path of the first presence in each source list, collecting the source
 * through an OutboundPathCollector on every subscription.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OutboundPathFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<List<String>?> {
    override suspend fun collect(collector: FlowCollector<List<String>?>) {
        source.collect(OutboundPathCollector(collector))
    }
}
