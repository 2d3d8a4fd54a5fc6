/*
 * Flow of the leading pin's type derived from a pin list flow. Each collect starts a fresh
 * collection of the source through ContactDetailPinTypeCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPinTypeFlow(private val upstream: Flow<List<ContactPin>>) : Flow<PinType?> {
    override suspend fun collect(collector: FlowCollector<PinType?>) = upstream.collect(ContactDetailPinTypeCollector<Any?>(collector))
}
