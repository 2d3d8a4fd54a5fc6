/*
 * Streams the neighbor edges of the selected network, re-subscribing whenever the network changes.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlin.collections.emptyList

/**
 * No network and a null repository flow both fall back to a single empty list.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.neighborEdgesFlow: Flow<List<NeighborEdgeEntity>>
    get() = selectedNetworkId.flatMapLatest { id ->
        if (id == null) flowOf(emptyList())
        else contactRepository.observeNeighborEdges(id) ?: flowOf(emptyList())
    }
