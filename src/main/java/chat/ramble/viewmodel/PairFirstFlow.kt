/*
 * Each collect subscribes to the upstream pair flow once and emits the first component of every
 * pair. No deduplication is applied, so identical consecutive paths are emitted again.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.PathFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the [PathFlow] half of each upstream pair. */
class PairFirstFlow(
    private val upstream: Flow<Pair<PathFlow, ContactDetailViewModel.FlowNodePlacement>>
) : Flow<PathFlow> {
    override suspend fun collect(collector: FlowCollector<PathFlow>) {
        upstream.collect(PairFirstCollector(collector))
    }
}
