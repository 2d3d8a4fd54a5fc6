/*
 * Turns each emitted batch of presence entities into a contact-keyed map through toPresence and
 * forwards it.
 */
package chat.ramble.persistence

import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map SQLDelight entity rows to a `Map<contactId, ContactNetworkPresence>`.
 * Contacts with no presence row are simply absent from the map.
 */
internal class PresenceByContactIdCollector(
    private val collector: FlowCollector<Map<String, ContactNetworkPresence>>,
) : FlowCollector<List<ContactNetworkPresenceEntity>> {
    override suspend fun emit(value: List<ContactNetworkPresenceEntity>) {
        // If two entities share a contactId, the later one in the list overwrites the earlier.
        collector.emit(value.associate { entry -> entry.contactId to entry.toPresence() })
    }
}
