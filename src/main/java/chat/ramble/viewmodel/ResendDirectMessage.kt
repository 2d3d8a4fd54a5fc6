/*
 * Passes a stored direct message back to the protocol, addressed by both hex id and node number,
 * with its body, reply id and hop start.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.protocol.meshtastic.MeshtasticProtocol

/** Re-transmits a direct text message to the contact. */
internal suspend fun resendDirectMessage(
    protocol: MeshtasticProtocol?,
    toHexId: String,
    toNodeNum: Long,
    msg: Message,
    fromContactId: String?,
    reuseWirePacketId: Boolean,
) {
    // Nothing is sent when protocol is null, and the message id goes out as localMessageId.
    protocol?.sendDirectMessage(
        toHexId = toHexId,
        toNodeNum = toNodeNum,
        text = msg.body,
        fromContactId = fromContactId,
        replyToId = msg.replyToId,
        existingMessageId = msg.id,
        reuseWirePacketId = reuseWirePacketId,
        hopLimit = msg.hopStart,
    )
}
