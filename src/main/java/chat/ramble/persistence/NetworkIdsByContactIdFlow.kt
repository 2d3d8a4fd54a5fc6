/*
 * Wraps a presence-ID row flow so each collection routes its emissions through
 * NetworkIdsByContactIdCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectAllPresenceIds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Group per-contact rows into a `Map<contactId, Set<networkId>>`.
 */
internal class NetworkIdsByContactIdFlow(
    private val upstream: Flow<List<SelectAllPresenceIds>>,
) : Flow<Map<String, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Set<String>>>) {
        // Emits one grouped map for each upstream list.
        upstream.collect(NetworkIdsByContactIdCollector(collector))
    }
}
