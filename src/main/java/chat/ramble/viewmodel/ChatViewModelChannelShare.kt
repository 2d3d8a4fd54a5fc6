/*
 * Turns a selected channel slot into a shareable invite link; ChannelShareLink.forChannel does the
 * encoding of protocol, name, psk and the optional hint.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PublicChannels
import chat.ramble.protocol.ChannelShareLink

/**
 * Build the channel-invite URI for the slot's channel. Returns null when
 * there is no slot or channel, or when the channel is a well-known public
 * one. An empty [shareReceiverName] is treated as absent.
 */
internal class ChatViewModelChannelShare {
    suspend operator fun invoke(channel: ChatViewModel.ChannelSlot?, shareReceiverName: String?): String? {
        val c = channel?.channel ?: return null
        if (PublicChannels.isWellKnownPublic(c)) return null
        // ifEmpty maps an empty name to null, so forChannel only ever receives null or a non-empty
        // hint.
        val senderHint = shareReceiverName?.ifEmpty { null }
        return ChannelShareLink.forChannel(c.protocol, c.name, c.psk, senderHint)
    }
}
