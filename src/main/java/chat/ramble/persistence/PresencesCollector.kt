/*
 * Maps each emitted batch of presence entities to domain presences in the same order and forwards
 * the list.
 */
package chat.ramble.persistence

import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

internal class PresencesCollector(
    private val collector: FlowCollector<List<ContactNetworkPresence>>,
) : FlowCollector<List<ContactNetworkPresenceEntity>> {
    override suspend fun emit(value: List<ContactNetworkPresenceEntity>) {
        // Unlike PresenceByContactIdCollector, this keeps every entry, including entries that
        // share a contactId.
        collector.emit(value.map { entry -> entry.toPresence() })
    }
}
