package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.onePerChannel

// Pairs each channel of the network or of an assignment with its stored
// assignment (null when there is none) and sorts by name, case-insensitive.
// Channel ids without a channel row are skipped.
fun networkChannelChoices(
    networkChannels: List<NetworkChannel>,
    channels: List<Channel>,
    assignments: List<ChannelAssignment>,
): List<NodeSettingsViewModel.NetworkChannelChoice> {
    val byId = channels.associateBy { it.id }
    val assignByChannel = assignments.onePerChannel().associateBy { it.channelId }
    return (networkChannels.map { it.channelId } + assignments.map { it.channelId })
        .distinct()
        .mapNotNull { id -> byId[id]?.let { NodeSettingsViewModel.NetworkChannelChoice(it, assignByChannel[id]) } }
        .sortedBy { it.channel.name.lowercase() }
}
