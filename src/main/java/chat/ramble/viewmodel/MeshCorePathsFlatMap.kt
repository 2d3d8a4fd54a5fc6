/*
 * Chooses between a repository path feed and a one-shot empty list, depending on whether a network
 * id exists.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * MeshCore paths scoped to the contact's source network id (up to 1000).
 *
 * Emits an empty list when there is no source network id.
 */
internal fun ContactDetailViewModel.meshCorePathsFlatMap(
    networkId: String?,
): Flow<List<chat.ramble.domain.model.TimestampedPath>> =
    networkId?.let {
        // Reached only for a non-null id.
        messageRepository.observeMeshCorePathsForNetwork(it, limit = 1000)
    } ?: kotlinx.coroutines.flow.flowOf(emptyList())
