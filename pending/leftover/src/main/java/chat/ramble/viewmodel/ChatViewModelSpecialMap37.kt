package chat.ramble.viewmodel

import chat.ramble.domain.relay.NeighborGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Builds a [NeighborGraph] from each topology update list.
 */
val ChatViewModel.topologyFlow: Flow<NeighborGraph>
    get() = meshRepository.topologyUpdates.map { NeighborGraph(it) }
