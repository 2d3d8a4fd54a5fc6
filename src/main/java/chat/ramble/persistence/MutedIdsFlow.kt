/*
 * Adapts a list-emitting upstream flow into a set-emitting one through MutedIdsCollector.
 */
package chat.ramble.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reshape each DB-emitted `List<String>` into `Set<String>` to
 * match the domain contract.
 */
internal class MutedIdsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection subscribes to upstream anew with its own wrapper.
        upstream.collect(MutedIdsCollector(collector))
    }
}
