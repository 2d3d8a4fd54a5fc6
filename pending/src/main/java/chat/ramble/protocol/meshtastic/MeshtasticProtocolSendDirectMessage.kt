/*
 * Sends a direct text message to one mesh node and records it locally as outgoing. It picks a wire
 * packet id and has the framer build the packet. It then inserts a new message, or resets an
 * existing one to SENDING, and records the packet id in pendingSends under stateMutex. Only then
 * is the message emitted as an event and the frame written.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.util.currentTimeMs
import kotlin.random.Random
import kotlinx.coroutines.sync.withLock

internal suspend fun MeshtasticProtocol.sendDirectMessage(
    existingMessageId: String?,
    reuseWirePacketId: Boolean,
    replyToId: String?,
    toNodeNum: Long,
    text: String,
    hopLimit: Int?,
    toHexId: String,
    fromContactId: String,
) {
    // A resend keeps its old wire id only when reuseWirePacketId is set and the text after the
    // last colon parses, so "x:123" gives 123; otherwise a random id is drawn from 1 up to, but
    // excluding, 0xFFFFFFFF.
    val packetId = existingMessageId
        ?.takeIf { reuseWirePacketId }
        ?.substringAfterLast(":")
        ?.toLongOrNull()
        ?: Random.nextLong(1L, 0xFFFFFFFFL)

    // Null when there is no reply or its suffix is not numeric.
    val replyToPacketId = replyToId?.substringAfterLast(":")?.toLongOrNull()

    val packet = framer.buildTextMessage(
        toNodeNum = toNodeNum,
        channelIndex = 0,
        text = text,
        packetId = packetId,
        replyToId = replyToPacketId,
        hopLimit = hopLimit,
    )

    val ourContactId = resolveSenderId(toHexId)
    // A resend keeps its stored id even when it goes out under a new packet id.
    val msgId = existingMessageId ?: "$nodeId:$packetId"
    // For example, "!A1B2" becomes "a1b2".
    val normalizedDestinationId = toHexId.removePrefix("!").lowercase()
    val message = Message(
        id = msgId,
        channelId = null,
        conversationId = ourContactId,
        senderId = nodeId,
        senderName = fromContactId,
        isOutgoing = true,
        text = text,
        replyToId = replyToId,
        timestamp = currentTimeMs(),
        hopLimit = hopLimit,
        isRead = true,
        sendState = SendState.SENDING,
        destinationNodeId = normalizedDestinationId,
    )
    if (existingMessageId == null) {
        messageRepository.insertAndTrimDm(message, ourContactId)
    } else {
        messageRepository.updateDestination(msgId, normalizedDestinationId)
        messageRepository.updateSendState(msgId, SendState.SENDING, emptyList(), null, null)
    }
    sweepExpired()
    stateMutex.withLock {
        // The entry maps the wire id to the message id and send time.
        pendingSends = pendingSends + (packetId to Pair(msgId, currentTimeMs()))
    }
    _events.emit(ProtocolEvent.MessageReceived(message))

    debugLog.log(
        nodeId,
        logTag,
        DebugLogEntry.Direction.OUT,
        "DM → !$normalizedDestinationId id=$packetId ${packet.size}B" +
            if (existingMessageId != null) {
                if (reuseWirePacketId) " (resend, same id)" else " (resend, new id)"
            } else {
                ""
            },
    )
    val written = sendMessageFrame(packet, msgId, packetId)
    // On failure it returns with the message still SENDING and its pending entry kept.
    if (!written) {
        debugLog.log(
            nodeId,
            logTag,
            DebugLogEntry.Direction.EVENT,
            "DM id=$packetId not written to the radio",
        )
        return
    }
    debugLog.log(
        nodeId,
        logTag,
        DebugLogEntry.Direction.EVENT,
        "DM id=$packetId written to the radio",
    )
    // Zero-hop sends are settled only after a successful write.
    if (hopLimit == 0) settleZeroHopSend(msgId, packetId)
}
