/*
 * Turns each upstream contact into a SelfPosition and forwards it, one emission per input, so a
 * null contact never ends the stream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.SelfPosition
import kotlinx.coroutines.flow.FlowCollector

internal class SelfPositionMapCollector(
    private val downstream: FlowCollector<SelfPosition>,
    private val fallback: SelfPosition,
) : FlowCollector<Contact?> {
    override suspend fun emit(value: Contact?) {
        // Copying the position into a local value lets it be smart-cast to non-null; if it or the
        // contact is null, fallback is sent instead.
        val position = value?.position
        val mapped = if (value != null && position != null) {
            SelfPosition(position, value.positionUpdatedMs)
        } else {
            fallback
        }
        downstream.emit(mapped)
    }
}
