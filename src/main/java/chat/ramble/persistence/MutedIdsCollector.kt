/*
 * Wraps a downstream collector so each emitted list of muted IDs is forwarded as a set, with
 * duplicate IDs collapsed into one.
 */
package chat.ramble.persistence

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reshape each DB-emitted `List` into `Set<String>` to match the
 * domain contract.
 */
internal class MutedIdsCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
