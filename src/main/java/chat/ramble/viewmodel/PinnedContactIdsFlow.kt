/*
 * Reduces each emitted list of pins to the ids of contacts that hold a non-image pin, so a contact
 * with several pins yields one id.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedContactIdsFlow(
    private val source: Flow<List<ContactPin>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { pins ->
            // Image pins are left out of the stacks.
            collector.emit(
                pins.asSequence()
                    .filter { it.type != PinType.IMAGES }
                    .map { it.contactId }
                    .distinct()
                    .sorted()
                    .toList(),
            )
        }
    }
}
