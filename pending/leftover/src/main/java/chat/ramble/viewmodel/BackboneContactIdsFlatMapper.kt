/*
 * Bridges a flatMap-style operator to backboneContactIdsFlow: given the full contact list, it
 * forwards every ID set that flow emits to the collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class BackboneContactIdsFlatMapper(
    private val viewModel: ContactListViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<Set<String>>, allContacts: List<Contact>) {
        collector.emitAll(backboneContactIdsFlow(viewModel, allContacts))
    }
}
