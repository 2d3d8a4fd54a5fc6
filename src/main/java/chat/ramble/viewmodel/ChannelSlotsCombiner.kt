/*
 * Builds the channel slots shown for a node by joining each assignment with its channel and a
 * notification level. Assignments first pass through onePerChannel. Any assignment whose channel
 * id is not in the channel list is dropped. Levels come only from network channels on the node's
 * network.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.onePerChannel

/**
 * Combines assignments, channels, network channels and the node into the
 * current displayed channel slots.
 */
class ChannelSlotsCombiner {
    operator fun invoke(
        assignments: List<ChannelAssignment>,
        channels: List<Channel>,
        networkChannels: List<NetworkChannel>,
        node: Node?,
    ): List<NodeSettingsViewModel.ChannelSlot> {
        // If two channels share an id, associateBy keeps the last one.
        val channelById = channels.associateBy { it.id }
        // With a null node or null networkId this map is empty, so every slot falls back to ALL;
        // duplicate channelIds keep the last level.
        val levels =
            node?.networkId?.let { id ->
                networkChannels
                    .filter { it.networkId == id }
                    .associate { it.channelId to it.notificationLevel }
            } ?: emptyMap()
        return assignments
            .onePerChannel()
            .mapNotNull { assignment ->
                channelById[assignment.channelId]?.let { channel ->
                    NodeSettingsViewModel.ChannelSlot(
                        assignment,
                        channel,
                        levels[assignment.channelId] ?: ChannelNotificationLevel.ALL,
                    )
                }
            }
    }
}
