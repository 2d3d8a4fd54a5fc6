package chat.ramble.persistence

import chat.ramble.db.NetworkChannelEntity
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NetworkChannel

/**
 * Maps a network channel row to the domain model. An out-of-range
 * notification level falls back to [ChannelNotificationLevel.ALL].
 */
internal fun NetworkChannelEntity.toNetworkChannel(): NetworkChannel = NetworkChannel(
    id = id,
    networkId = networkId,
    channelId = channelId,
    notificationLevel = ChannelNotificationLevel.entries
        .getOrNull(notificationLevel.toInt()) ?: ChannelNotificationLevel.ALL,
    createdMs = createdMs,
    meshtasticHopLimit = meshtasticHopLimit?.toInt(),
    meshcoreRegion = meshcoreRegion,
    channelMode = ChannelMode.fromCode(isTelemetryChannel),
    aprsPath = aprsPath,
)
