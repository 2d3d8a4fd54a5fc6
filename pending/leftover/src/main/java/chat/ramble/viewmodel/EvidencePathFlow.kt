/*
 * A cold flow that turns combined evidence into PathFlow values. Each collect subscribes upstream
 * once and routes every value through EvidencePathCollector with the supplied view model.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EvidencePathFlow(
    private val upstream: Flow<ContactDetailViewModel.CombinedFlowEvidence>,
    private val model: ContactDetailViewModel
) : Flow<PathFlow> {
    override suspend fun collect(collector: FlowCollector<PathFlow>) {
        upstream.collect(EvidencePathCollector(collector, model))
    }
}
