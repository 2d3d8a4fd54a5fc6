/*
 * Shows a Meshtastic message's packet id as hex, parsed from the part of the message id after its
 * last ':'.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol

/**
 * Re-derives the Meshtastic packet id from the part of the message id after its
 * last ':' and renders it as `0x`-prefixed uppercase hex, zero-padded to 8 digits.
 */
internal fun meshPacketIdHex(message: Message?, room: Node?): String? {
    if (message == null || room?.protocol != NodeProtocol.MESHTASTIC) return null
    // An id without ':' is parsed whole, and a non-numeric tail gives null.
    val packetId = message.id
        .substringAfterLast(':')
        .toLongOrNull()
        ?: return null
    // For example, 255 becomes 0x000000FF.
    return "0x${packetId.toString(16).uppercase().padStart(8, '0')}"
}
