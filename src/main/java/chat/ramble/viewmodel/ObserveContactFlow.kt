/*
 * Turns an optional contact id into a stream of that contact, emitting into a collector supplied
 * by an enclosing flow builder.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the contact with the given id from the repository, or a single
 * null when there is no id.
 */
internal class ObserveContactFlow(private val vm: ContactDetailViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Contact?>, id: String?) {
        // With a null id the collector receives one null and the call returns. Otherwise the call
        // keeps forwarding repository updates for as long as that flow runs.
        val source = if (id == null) flowOf(null) else vm.contactRepository.observeById(id)
        collector.emitAll(source)
    }
}
