/*
 * Resolves the channel tokens typed in chat to network-channel link ids. It joins the network link
 * rows to channels by id and keeps only rows for one network and one protocol. It then normalises
 * each channel name by protocol. The result maps each "#name" to the link's id.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol

/**
 * Build a `#name` to network-channel id map for the given protocol in the
 * active network. The network id comes from the active conversation when
 * it names one, else from the pair. MeshCore and APRS only keep names that
 * already start with `#`; Meshtastic prefixes bare names with `#`.
 */
internal class ChatViewModelChannelTokenLookup {
    suspend operator fun invoke(protocol: Pair<String?, NodeProtocol?>, activeConversationId: String?, channels: List<Channel>, networkChannels: List<NetworkChannel>): Map<String, String> {
        val (selectedNetworkId, channelProtocol) = protocol
        // A network id taken from the conversation wins; when there is no conversation, or
        // networkIdOf yields null, the pair's selected network is used instead.
        val networkId = activeConversationId?.let { ConversationKeys.networkIdOf(it) } ?: selectedNetworkId
        if (networkId == null || channelProtocol == null) return emptyMap()
        // Channels are indexed by id once, so each link lookup is a map hit; a link whose channel
        // is absent is skipped.
        val byId = channels.associateBy { it.id }
        val result = mutableMapOf<String, String>()
        for (link in networkChannels) {
            if (link.networkId != networkId) continue
            val channel = byId[link.channelId] ?: continue
            if (channel.protocol != channelProtocol) continue
            val name: String? = when (channelProtocol) {
                NodeProtocol.MESHCORE, NodeProtocol.APRS -> {
                    val raw = channel.name
                    when {
                        // A lone "#" names no channel and is dropped; for example "#ops" is kept,
                        // while "ops" and "#" are skipped.
                        raw.startsWith("#") && raw.length > 1 -> raw
                        else -> null
                    }
                }
                NodeProtocol.MESHTASTIC -> {
                    when {
                        channel.name.startsWith("#") -> if (channel.name.length > 1) channel.name else null
                        // Example: Meshtastic "LongFast" becomes "#LongFast", "#ops" stays as is,
                        // and both "" and "#" are dropped.
                        channel.name.isNotEmpty() -> "#${channel.name}"
                        else -> null
                    }
                }
            }
            if (name == null) continue
            // If two rows claim the same name, keep the first.
            if (!result.containsKey(name)) result[name] = link.id
        }
        return result
    }
}
