/*
 * Emits true when fixed is set or any combined contact has a position, otherwise false; nothing is
 * emitted until every source flow has produced a value.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

private class HasStoredOwnPositionFlow(
    private val flows: Array<Flow<Contact?>>,
    private val fixed: Boolean,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        combine(*flows) { values ->
            (fixed || values.any { contact -> contact?.position != null })
        }.collect { collector.emit(it) }
    }
}
