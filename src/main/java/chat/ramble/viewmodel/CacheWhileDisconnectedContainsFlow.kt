/*
 * Emits whether a node id is present in every set from the upstream flow, using
 * CacheWhileDisconnectedContainsCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the upstream set contains [nodeId]. */
class CacheWhileDisconnectedContainsFlow(
    private val upstream: Flow<Set<String>>,
    private val nodeId: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collector starts its own upstream collection, and an empty set yields false.
        upstream.collect(CacheWhileDisconnectedContainsCollector<Set<String>>(
            collector,
            nodeId
        ))
    }
}
