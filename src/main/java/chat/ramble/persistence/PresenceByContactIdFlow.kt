/*
 * Exposes a flow of presence entity lists as a flow of contact-keyed presence maps; each
 * collection wraps the downstream collector in PresenceByContactIdCollector and collects upstream
 * through it.
 */
package chat.ramble.persistence

import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map SQLDelight entity rows to a `Map<contactId, ContactNetworkPresence>`.
 * Contacts with no presence row are simply absent from the map.
 */
internal class PresenceByContactIdFlow(
    private val upstream: Flow<List<ContactNetworkPresenceEntity>>,
) : Flow<Map<String, ContactNetworkPresence>> {
    override suspend fun collect(collector: FlowCollector<Map<String, ContactNetworkPresence>>) {
        // Emits one map for each upstream list.
        upstream.collect(PresenceByContactIdCollector(collector))
    }
}
