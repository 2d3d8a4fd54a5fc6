/*
 * Reduces each batch of query rows to at most one domain OrphanDmThread, built from the first row
 * by orphanDmThreadOrNull, and emits it.
 */
package chat.ramble.persistence

import chat.ramble.db.OrphanDmThread
import kotlinx.coroutines.flow.FlowCollector

internal class OrphanDmThreadCollector(
    private val downstream: FlowCollector<chat.ramble.domain.model.OrphanDmThread?>,
) : FlowCollector<List<OrphanDmThread>> {

    override suspend fun emit(value: List<OrphanDmThread>) {
        // Later rows are ignored. An empty list yields null, as does a first row that
        // orphanDmThreadOrNull rejects.
        val result = value.firstOrNull()?.let { row ->
            orphanDmThreadOrNull(
                contactId = row.contactId,
                protocol = row.protocol,
                toHexId = row.toHexId,
                firstMessageMs = row.firstMessageMs,
                lastMessageMs = row.lastMessageMs,
            )
        }

        // Null is emitted rather than skipped, so downstream gets exactly one value per upstream
        // list.
        downstream.emit(result)
    }
}
