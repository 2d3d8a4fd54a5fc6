/*
 * Merges an array of contact flows into one flow of lists, each contact at its array index;
 * combine waits until every source has emitted, then re-emits on any change.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

private class FixedPositionContactsFlow(
    private val flows: Array<Flow<Contact?>>,
) : Flow<List<Contact?>> {
    override suspend fun collect(collector: FlowCollector<List<Contact?>>) {
        combine(*flows) { values ->
            values.toList()
        }.collect { collector.emit(it) }
    }
}
