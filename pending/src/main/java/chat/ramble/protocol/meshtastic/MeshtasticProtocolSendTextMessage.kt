/*
 * Sends a broadcast text message over Meshtastic and keeps a local copy of it. It picks a packet
 * id, adds the sender tag within the byte budget, and builds the wire frame. It then resolves the
 * conversation for the slot and stores or resets the message row. Next it registers the pending
 * send under the state mutex and emits the local message. Only after that is the frame
 * transmitted, and hop-0 sends are settled at once.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * Sends [text] as a broadcast on the channel at [channelIndex].
 *
 * A new outgoing message is stored locally, while a retry of [existingMessageId]
 * resets that row to SENDING. The message is dropped when no conversation is
 * mapped to the slot.
 */
internal suspend fun MeshtasticProtocol.sendTextMessage(existingMessageId: String?, reuseWirePacketId: Boolean, replyToId: String?, text: String, channelIndex: Int, hopLimit: Int?, fromContactId: String) {
    // Reuse the wire packet id when retrying an existing message so recipients can
    // dedup it; the id is the part of the message id after the last ':'.
    val packetId = if (existingMessageId != null && reuseWirePacketId) {
        // With "n1:4660" this yields 4660; a suffix that is not numeric falls back to a fresh
        // random id.
        existingMessageId.substringAfterLast(":").toLongOrNull()
            ?: Random.nextLong(1L, 0xFFFFFFFFL)
    } else {
        // The range runs from 1 up to but not including 0xFFFFFFFF, so a generated id is never 0
        // and fits in 32 bits.
        Random.nextLong(1L, 0xFFFFFFFFL)
    }

    // Meshtastic's `reply_id` is a packet id: take the part after the last ':'
    // of the local reply id.
    val wireReplyId: Long? = replyToId?.substringAfterLast(":")?.toLongOrNull()

    // hasRecipient is false because every frame here goes to the broadcast destination.
    val budget = MessageBudget.meshtasticTextLimit(
        hasRecipient = false,
        hasReply = wireReplyId != null,
    )
    // When short-name forwarding is on, the sender's short name is added to the
    // text so the originator stays identifiable after relaying.
    val senderTag = if (shortNameForwarding()) {
        contactRepository.getById(resolveSenderId(myHex))?.shortName
    } else {
        null
    }
    // When append returns null, the text is sent without the tag.
    val prefixed = MeshtasticSenderHint.append(
        text = text,
        shortName = senderTag,
        maxBytes = budget,
    ) ?: text
    // Broadcast destination.
    val payload = framer.buildTextMessage(
        destId = 0xFFFFFFFFL,
        channelIndex = channelIndex,
        text = prefixed,
        packetId = packetId,
        replyId = wireReplyId,
        hopLimit = hopLimit,
    )

    val effectiveKey = conversationKeyForSlot(channelIndex)
    // The send is dropped after the frame is built but before anything is stored, registered or
    // transmitted.
    if (effectiveKey == null) {
        // No conversation is configured at this slot, so there is nothing to
        // attach the message to.
        debugLog.log(
            nodeId = nodeId,
            tag = logTag,
            direction = DebugLogEntry.Direction.EVENT,
            summary = "Send dropped: no conversation mapped for slot $channelIndex",
        )
        return
    }
    // A new id takes the form "nodeId:packetId", which is the form that retries and reply ids
    // split on ':' to read back.
    val messageId = existingMessageId ?: "$nodeId:$packetId"
    // The stored payload is the original text, not the text with the sender tag.
    val localMessage = Message(
        id = messageId,
        conversationKey = effectiveKey,
        null,
        senderNodeId = nodeId,
        senderContactId = fromContactId,
        isFromMe = true,
        payload = text,
        replyToId = replyToId,
        timestamp = currentTimeMs(),
        hopCount = hopLimit,
        isRead = true,
        sendState = SendState.SENDING,
    )
    if (existingMessageId != null) {
        // Retry: reset the existing row to SENDING and clear its sent frames.
        messageRepository.updateSendState(
            id = messageId,
            state = SendState.SENDING,
            sentFrames = emptyList(),
            uplinkTransport = null,
            uplinkGatewayId = null,
        )
    } else {
        // Insert the new row and trim the conversation in one step.
        messageRepository.insertAndTrimChannel(localMessage, effectiveKey)
    }

    sweepExpired()
    // The map is replaced rather than changed in place, under stateMutex.
    stateMutex.withLock {
        // Keyed by packet id, so a retry replaces the previous entry.
        pendingSends = pendingSends + (packetId to (messageId to currentTimeMs()))
    }
    // The event is emitted before transmission, so listeners get it even when the send fails.
    _events.emit(ProtocolEvent.MessageReceived(localMessage))

    val sent = sendMessageFrame(
        frame = payload,
        messageId = messageId,
        packetId = packetId,
    )
    // When the frame send fails, the function returns without settling the message.
    if (!sent) return
    // A hop-0 send gets no relayed acknowledgement, so it is settled right away.
    if (hopLimit == 0) {
        settleZeroHopSend(messageId, packetId)
        return
    }
}
