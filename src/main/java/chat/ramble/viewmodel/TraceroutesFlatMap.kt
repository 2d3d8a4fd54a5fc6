package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * Recent traceroute history (up to 500) scoped to the source network id.
 * A null id yields an empty list.
 */
internal fun ContactDetailViewModel.traceroutesFlatMap(
    networkId: String?,
): Flow<List<chat.ramble.domain.model.ActivityRecord>> =
    networkId?.let { activityRepository.observeRecentTraceroutesForNetwork(it, limit = 500) }
        ?: kotlinx.coroutines.flow.flowOf(emptyList())
