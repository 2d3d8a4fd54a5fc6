/*
 * Reduces each pin list to the type of its first pin. An empty list emits null, so downstream must
 * handle a missing pin.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPinTypeCollector<T>(private val downstream: FlowCollector<PinType?>) : FlowCollector<List<ContactPin>> {
    override suspend fun emit(value: List<ContactPin>): Unit = downstream.emit(value.firstOrNull()?.type)
}
