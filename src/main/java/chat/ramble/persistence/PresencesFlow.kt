/*
 * Exposes presence entity lists as domain presence lists by collecting upstream through a fresh
 * PresencesCollector on each collect call.
 */
package chat.ramble.persistence

import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PresencesFlow(
    private val upstream: Flow<List<ContactNetworkPresenceEntity>>,
) : Flow<List<ContactNetworkPresence>> {
    override suspend fun collect(collector: FlowCollector<List<ContactNetworkPresence>>) {
        // Suspends until upstream completes.
        upstream.collect(PresencesCollector(collector))
    }
}
