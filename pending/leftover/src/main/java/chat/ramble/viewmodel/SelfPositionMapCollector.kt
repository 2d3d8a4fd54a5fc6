/*
 * Turns each upstream contact into our own position: the contact's live position with its update
 * time when it has one, and otherwise the fixed position given at construction.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.SelfPosition

import kotlinx.coroutines.flow.FlowCollector

private class SelfPositionMapCollector<T>(
    private val collector: FlowCollector<SelfPosition?>,
    private val fixedPosition: SelfPosition?,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be a Contact or null, because anything else fails this cast.
        val contact = value as Contact?
        val position = contact?.position
        val selfPosition = if (contact != null && position != null) {
            SelfPosition(position, contact.positionUpdatedMs)
        } else {
            fixedPosition
        }
        // Exactly one value goes downstream for each upstream value, including nulls.
        collector.emit(selfPosition)
    }
}
