/*
 * Boolean flow showing whether the observed contact uses MESHCORE. It emits once per contact
 * emission, so repeated equal values come through unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailIsMeshCoreFlow(private val upstream: Flow<Contact?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(ContactDetailIsMeshCoreCollector<Any?>(collector))
}
