/*
 * Bridges a flatMap-style operator to pathHopsByContactIdFlow, forwarding its per-contact hop
 * lists for the given contacts.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class PathHopsFlatMapper(
    private val viewModel: ContactListViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Map<String, List<listOfRepeaterHasPathToContactIdFlow.PathHopInfo>>>,
        allContacts: List<Contact>
    ) {
        // emitAll returns only when the inner flow completes or this call is cancelled.
        collector.emitAll(pathHopsByContactIdFlow(viewModel, allContacts))
    }
}
