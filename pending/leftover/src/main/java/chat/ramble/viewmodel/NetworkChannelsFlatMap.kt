/*
 * Turns a nullable network id into a live list of that network's channels, each flagged by whether
 * this node has it assigned. For a real id it combines the network's links, all channels and this
 * node's assignments, and rebuilds the list whenever any of the three emits. A null id yields one
 * empty list.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@Suppress("UNCHECKED_CAST")
private class NetworkChannelsFlatMap(private val model: NodeSettingsViewModel) {
    suspend fun FlowCollector<List<NetworkChannelWithDefaultFlag>>.invoke(networkId: String?) {
        val inner: Flow<List<NetworkChannelWithDefaultFlag>> = if (networkId == null) {
            flowOf(emptyList())
        } else {
            combine(
                model.networkChannelRepository.observeForNetwork(networkId),
                model.channelRepository.observeAll(),
                model.channelAssignmentRepository.observeForNode(model.nodeId),
            ) { links, channels, assignments ->
                val byId = channels.associateBy { it.id }
                val defaultIds = assignments.map { it.channelId }.toSet()
                // Links whose channel id has no match in the channel list are dropped. The rest
                // are ordered by slot index, then by lowercase name, so slots 1 "b", 0 "Z" and 0
                // "a" come out as a, Z, b.
                links.mapNotNull { link ->
                    byId[link.channelId]?.let { ch ->
                        NetworkChannelWithDefaultFlag(ch, isDefault = link.channelId in defaultIds)
                    }
                }.sortedWith(
                    compareBy<NetworkChannelWithDefaultFlag> { it.channel.slotIndex }
                        .thenBy { it.channel.name.lowercase() },
                )
            }
        }
        emitAll(inner)
    }
}
