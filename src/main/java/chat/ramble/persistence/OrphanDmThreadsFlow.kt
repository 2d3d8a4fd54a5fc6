/*
 * Adapts a flow of orphan thread row lists into a flow of domain thread lists through
 * OrphanDmThreadsCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.OrphanDmThreads
import chat.ramble.domain.model.OrphanDmThread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits one [OrphanDmThread] per row, dropping rows that don't
 * form a thread.
 */
internal class OrphanDmThreadsFlow(
    private val upstream: Flow<List<OrphanDmThreads>>,
) : Flow<List<OrphanDmThread>> {
    override suspend fun collect(collector: FlowCollector<List<OrphanDmThread>>) {
        // One downstream list is emitted per upstream list, using a collector created for this
        // collection only.
        upstream.collect(OrphanDmThreadsCollector(collector))
    }
}
