/*
 * Adapts a flow of active DM contact rows into contact id strings; each collect call wraps the
 * caller's collector in a new converting collector.
 */
package chat.ramble.persistence

import chat.ramble.db.ActiveDmContactIds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream query result lists to domain types.
 */
class ActiveDmContactIdsFlow(private val upstream: Flow<List<ActiveDmContactIds>>) : Flow<List<String>> {

    override suspend fun collect(collector: FlowCollector<List<String>>) = upstream.collect(ActiveDmContactIdsFlowCollector(collector))
}
