/*
 * Flow of the leading pin's type derived from a pin list flow. Each collect starts a fresh
 * collection of the source through ContactDetailMap8Collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailMap8(private val f: Flow<List<ContactPin>>) : Flow<PinType?> {
    override suspend fun collect(collector: FlowCollector<PinType?>) = f.collect(ContactDetailMap8Collector<Any?>(collector))
}
