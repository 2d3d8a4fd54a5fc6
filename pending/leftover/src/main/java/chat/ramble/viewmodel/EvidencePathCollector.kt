/*
 * Converts each combined evidence value into a PathFlow by calling the view model's toFlow with a
 * null placement, then emits that result downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import kotlinx.coroutines.flow.FlowCollector

class EvidencePathCollector(
    private val collector: FlowCollector<PathFlow>,
    private val model: ContactDetailViewModel
) : FlowCollector<ContactDetailViewModel.CombinedFlowEvidence> {
    override suspend fun emit(value: ContactDetailViewModel.CombinedFlowEvidence) {
        collector.emit(model.toFlow(evidence = value, placement = null))
    }
}
