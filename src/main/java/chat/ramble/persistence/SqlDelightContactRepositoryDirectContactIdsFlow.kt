/*
 * Wraps a flow of id lists so collectors receive sets instead. Each upstream list becomes one set,
 * and an empty list emits an empty set.
 */
package chat.ramble.persistence

class SqlDelightContactRepositoryDirectContactIdsFlow(private val source: kotlinx.coroutines.flow.Flow<List<String>>) : kotlinx.coroutines.flow.Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        source.collect(SqlDelightContactRepositoryDirectContactIdsCollector(collector))
    }
}
