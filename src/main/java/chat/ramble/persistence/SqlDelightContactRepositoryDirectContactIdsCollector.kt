/*
 * Turns each emitted list of contact ids into a set before forwarding it, so duplicate ids
 * collapse to one entry.
 */
package chat.ramble.persistence

class SqlDelightContactRepositoryDirectContactIdsCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) : kotlinx.coroutines.flow.FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
