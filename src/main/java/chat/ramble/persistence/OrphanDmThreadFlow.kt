/*
 * Adapts a flow of row lists into a flow of a single nullable OrphanDmThread through
 * OrphanDmThreadCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.OrphanDmThread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that emits the orphan DM thread built from the first row, or null. */
internal class OrphanDmThreadFlow(
    private val upstream: Flow<List<OrphanDmThread>>,
) : Flow<chat.ramble.domain.model.OrphanDmThread?> {
    override suspend fun collect(collector: FlowCollector<chat.ramble.domain.model.OrphanDmThread?>) {
        // The wrapped collector is created anew for every collect call.
        upstream.collect(OrphanDmThreadCollector(collector))
    }
}
