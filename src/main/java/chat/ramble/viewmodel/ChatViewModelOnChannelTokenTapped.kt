/*
 * Handles a tapped channel token. A name too long for Meshtastic emits an error and stops;
 * otherwise the channel key is derived from the token and a prompt to add the channel on the node
 * is emitted.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.HashtagChannelKey
import chat.ramble.util.HexCodec

internal suspend fun onChannelTokenTapped(
    protocol: NodeProtocol,
    token: String,
    model: ChatViewModel,
    info: ChatViewModel.NodeSlotInfo,
) {
    // Counts UTF-8 bytes, not characters, so eleven ASCII letters pass but twelve fail, and
    // multibyte text reaches the limit sooner.
    if (protocol == NodeProtocol.MESHTASTIC && token.encodeToByteArray().size > 11) {
        model._addChannelErrors.emit("That name is too long for a Meshtastic channel (11 characters max).")
        return
    }
    val keyHex = HexCodec.encode(HashtagChannelKey.derive(token))
    // Uses the long name when the short name is empty.
    val nodeName: String = info.shortName.ifEmpty { info.longName }
    model._addChannelPromptRequired
        .emit(ChatViewModel.AddChannelPrompt(token, keyHex, nodeName, protocol))
}
