package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * Neighbor edges for the contact's source network id. A null id, or no
 * flow from the repository, yields an empty list.
 */
internal fun ContactDetailViewModel.neighborEdgesFlatMap(
    networkId: String?,
): Flow<List<chat.ramble.domain.model.NeighborEdge>> =
    networkId?.let { contactRepository.observeNeighborEdges(it) }
        ?: kotlinx.coroutines.flow.flowOf(emptyList())
