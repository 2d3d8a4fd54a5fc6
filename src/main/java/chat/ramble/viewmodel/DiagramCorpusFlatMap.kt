/*
 * Builds the diagram's path corpus for one network by mapping a bounded, debounced feed of recent
 * inbound observations and merging it with the shared durable corpus; without an id, a fixed empty
 * corpus stands in.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.buildMeshCorePathCorpus
import kotlinx.coroutines.flow.map
import chat.ramble.persistence.debounceAfterFirst
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Once the source network id resolves, inbound path observations for that
 * network from the last 30 days (up to 5000, debounced after the first
 * emission) are combined with the durable [meshCorePathCorpus] into the
 * MeshCorePathCorpus the diagram consumes. A null id yields the empty corpus.
 */
internal fun ContactDetailViewModel.diagramCorpusFlatMap(
    networkId: String?,
): Flow<chat.ramble.domain.relay.MeshCorePathCorpus> {
    if (networkId == null) {
        return kotlinx.coroutines.flow.flowOf(chat.ramble.domain.relay.MeshCorePathCorpus.EMPTY)
    }
    // 30 days in milliseconds
    val cutoffMs = chat.ramble.util.currentTimeMs() - 2_592_000_000L
    // The cutoff is fixed when this function runs, so the 30-day window does not advance while the
    // returned flow is being collected.
    val cappedInbound = pathObservationRepository.observeInboundForNetwork(networkId, cutoffMs, 5_000)
        .debounceAfterFirst(500L)

    return combine(
        meshCorePathCorpus,
        cappedInbound.map { rows -> buildMeshCorePathCorpus(rows.map { it.second }) },
        ::mergeCorpora,
    )
}
