/*
 * Converts every row of each batch into a domain OrphanDmThread via orphanDmThreadOrNull and emits
 * the resulting list downstream.
 */
package chat.ramble.persistence

import chat.ramble.db.OrphanDmThreads
import chat.ramble.domain.model.OrphanDmThread
import kotlinx.coroutines.flow.FlowCollector

internal class OrphanDmThreadsCollector(
    private val downstream: FlowCollector<List<OrphanDmThread>>,
) : FlowCollector<List<OrphanDmThreads>> {

    override suspend fun emit(value: List<OrphanDmThreads>) {
        // Rows the helper returns null for are dropped, so an empty or fully rejected batch emits
        // an empty list.
        downstream.emit(value.mapNotNull { row ->
            orphanDmThreadOrNull(
                contactId = row.contactId,
                protocol = row.protocol,
                toHexId = row.toHexId,
                firstMessageMs = row.firstMessageMs,
                lastMessageMs = row.lastMessageMs,
            )
        })
    }
}
