package chat.ramble.viewmodel

import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Combines each network's `observeForNetwork(networkId)` flow for the
 * given network IDs. An empty network set collapses to a constant
 * empty list.
 */
fun flatMapLatestNetworks(
    networkIds: List<String>,
    channelRepository: NetworkChannelRepository,
): Flow<List<NetworkChannel>> =
    if (networkIds.isEmpty()) flowOf(emptyList())
    else combine(networkIds.map(channelRepository::observeForNetwork)) { results ->
        results.flatMap { it }
    }
