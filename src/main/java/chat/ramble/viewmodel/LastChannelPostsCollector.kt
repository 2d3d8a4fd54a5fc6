/*
 * Discards each presence list and emits the repository's post-time map for the model's contact.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.FlowCollector

internal class LastChannelPostsCollector(
    private val collector: FlowCollector<Map<String, Long>>,
    private val model: ContactDetailViewModel,
) : FlowCollector<List<ContactNetworkPresence>> {

    override suspend fun emit(value: List<ContactNetworkPresence>) {
        // The suspending lookup runs inside emit, so each upstream emission waits for its map.
        collector.emit(model.messageRepository.lastChannelPostsFromContact(model.contactId))
    }
}
