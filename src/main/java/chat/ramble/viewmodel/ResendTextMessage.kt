/*
 * Passes a stored channel message back to the mesh protocol, using the assignment's slot index as
 * the channel index and keeping the message's id, reply id and hop start.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Message
import chat.ramble.protocol.meshtastic.MeshtasticProtocol

/** Re-transmits a channel text message over the mesh. */
internal suspend fun resendTextMessage(
    protocol: MeshtasticProtocol?,
    assignment: ChannelAssignment,
    msg: Message,
    fromContactId: String?,
    reuseWirePacketId: Boolean,
) {
    // With a null protocol the safe call sends nothing and raises no error.
    protocol?.sendTextMessage(
        channelIndex = assignment.slotIndex,
        text = msg.body,
        replyToId = msg.replyToId,
        fromContactId = fromContactId,
        existingMessageId = msg.id,
        reuseWirePacketId = reuseWirePacketId,
        hopLimit = msg.hopStart,
    )
}
