/*
 * Re-reads the contact's latest post time per channel each time the presence flow emits, so
 * presence values only act as the trigger.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastChannelPostsFlow(
    private val source: Flow<List<ContactNetworkPresence>>,
    private val model: ContactDetailViewModel,
) : Flow<Map<String, Long>> {

    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) {
        source.collect(LastChannelPostsCollector(collector, model))
    }
}
