/*
 * Asks the message repository for a channel's recent messages, capped at 50.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Message

internal suspend fun MeshCoreProtocol.recentChannelMessages(channelId: String): List<Message> =
        messageRepository.recentForChannel(channelId = channelId, limit = 50)
