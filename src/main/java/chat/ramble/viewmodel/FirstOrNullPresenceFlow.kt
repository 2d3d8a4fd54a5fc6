/*
 * Turns each presence list from the source into its first entry, or null when it is empty, by
 * collecting the source through a FirstOrNullPresenceCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstOrNullPresenceFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
) : Flow<ContactNetworkPresence?> {
    override suspend fun collect(collector: FlowCollector<ContactNetworkPresence?>) {
        source.collect(FirstOrNullPresenceCollector(collector))
    }
}
