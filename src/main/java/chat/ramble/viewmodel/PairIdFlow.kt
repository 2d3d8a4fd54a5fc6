/*
 * A hand-written Flow that sends each upstream pair through a PairIdCollector, so every new
 * collection restarts upstream and does fresh lookups.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold [Flow] that resolves each emitted (hex, protocol) pair to the
 * stored contact id, or null when the pair itself is null.
 */
internal class PairIdFlow(
    private val upstream: Flow<Pair<String, NodeProtocol?>?>,
    private val model: ContactDetailViewModel,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Suspends until upstream completes, and lookups run one after another in the collector's
        // coroutine.
        upstream.collect(PairIdCollector(collector, model))
    }
}
