/*
 * Converts each emitted row list to contact ids before forwarding it downstream.
 */
package chat.ramble.persistence

import chat.ramble.db.ActiveDmContactIds
import kotlinx.coroutines.flow.FlowCollector

class ActiveDmContactIdsFlowCollector(private val downstream: FlowCollector<List<String>>) : FlowCollector<List<ActiveDmContactIds>> {

    /**
     * Null ids are dropped, so [a, null, b] becomes [a, b].
     */
    override suspend fun emit(value: List<ActiveDmContactIds>) = downstream.emit(value.mapNotNull { it.dmContactId })
}
