/*
 * Turns a parsed MeshCore channel packet into a stored incoming message, or into a reaction when
 * its body reacts to a message not yet answered. The handler resolves the conversation, the sender
 * contact, the reply target, the relay path and the hop count. It then either merges the packet
 * into an existing twin or inserts a new message, records receptions and path observations, emits
 * a MessageReceived event and indexes the message. recentChannelMessages links content hashes to
 * stored ids, so a reaction or reply resolves only to messages indexed earlier.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * nodeId prefixes every stored channel message id and is written as fromNodeId on incoming
 * messages.
 */
class MeshCoreProtocol(
    val nodeId: String,
    val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val pathObservationRepository: PathObservationRepository,
) {

    /**
     * With no replay or buffer, emit suspends until current subscribers take the event, and the
     * event is lost if none are collecting.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>()

    /**
     * When null, the contact inbound path and path observation updates are skipped.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    // Recently heard channel messages, keyed by channel index and message hash, mapped to the stored message id.
    private val recentChannelMessages = LinkedHashMap<ChannelMessageKey, String>()

    private suspend fun handleIncomingChannelMessage(event: MeshCorePacketParser.Event.ChannelMessage) {
        val slot = event.channelIndex
        // A slot with no mapped conversation drops the packet without storing anything.
        val convKey = conversationKeyForSlot(slot) ?: return
        // A whole-body emoji reaction to a message we do not know is handled as a reaction and not stored.
        // When the reaction hash matches one of our own sent reactions, the message is kept and shown as that emoji.
        var matchedReaction: SentReaction? = null
        var channelBody = event.body
        // Reaction decoding needs a sender name, so anonymous packets are always treated as
        // ordinary text.
        if (event.senderNodeName != null) {
            val decodedReaction = MeshCoreReactionParser.parseChannelReaction(event.body)
            if (decodedReaction != null) {
                val answered = answeredReaction(ChannelMessageKey(slot, decodedReaction.messageHash))
                // An unanswered reaction is handed off and the method returns, so no message,
                // reception or event is produced.
                if (answered == null) { handleIncomingChannelReaction(decodedReaction, event.senderNodeName, slot); return } else {
                    matchedReaction = answered
                    channelBody = decodedReaction.emoji
                }
            }
        }
        val fromContactId = if (event.senderNodeName != null)
            // An empty string means the sender is unresolved, and every later contact update
            // checks isNotEmpty.
            resolveContactByName(event.senderNodeName) ?: "" else ""
        val inboundTimestampMs = unsignedToLongMs(event.unixSeconds)
        // The normalized sender label, used in the message id and the duplicate key.
        val labelHash = event.senderNodeName?.trim()?.lowercase() ?: "unknown"
        val pathRecord = consumeIncomingPathForChannel(slot, event.rawText, event.unixSeconds)
        // Ordered relay-node hashes of the path this message took; empty when no path record was consumed.
        val pathTakenNodeHashes = pathRecord?.pathNodeIds ?: emptyList()

        // Resolve the reply target: a matched reaction's target first, then a `↳` reply prefix
        // (a recently heard channel message, else one of our own sent reactions), then a quote in the body.
        var replyToMessageId: String? = matchedReaction?.targetMessageId
        // The reply prefix is parsed from the raw body only when no reaction matched.
        if (matchedReaction == null) {
            val replyMatch = MeshCoreReactionParser.parseReply(event.body)
            if (replyMatch != null) {
                val lookupKey = ChannelMessageKey(slot, replyMatch.messageHash)
                val localQuotedId = recentChannelMessages[lookupKey]
                if (localQuotedId != null) {
                    replyToMessageId = localQuotedId; channelBody = replyMatch.body
                } else {
                    val answered = answeredReaction(lookupKey)
                    if (answered != null) {
                        matchedReaction = answered; replyToMessageId = answered.targetMessageId
                        channelBody = replyMatch.body
                    }
                }
            }
        }
        // The message-list lambda lets the quote lookup read this conversation's history only when
        // it needs it.
        val resolvedReplyTarget = replyToMessageId
            ?: resolveQuoteReplyTarget(event.body) { messageRepository.getMessages(convKey) }

        // Hop count: the number of recovered relay hashes when present, else derived from the path length byte.
        val decodedHopCount = if (pathTakenNodeHashes.isNotEmpty()) {
            pathTakenNodeHashes.size
        } else {
            meshCorePathHopCount(event.pathLenByte)
        }
        val decodedSnr = pathRecord?.snr ?: event.snr
        val path = pathRecord

        // A re-heard channel message is matched by sender label and timestamp within the conversation.
        val twin = messageRepository.findTwinInConversation(
            convKey, "ch$slot:$labelHash:$inboundTimestampMs")
        // A twin whose body differs does not count as a duplicate, so the packet falls through and
        // is stored as a new message.
        if (twin != null && twin.body == channelBody) {
            if (twin.isOutgoing) return // an echo of our own channel send
            if (fromContactId.isNotEmpty()) {
                // Fills in a missing sender on the earlier copy and never overwrites one that is
                // already set.
                if (twin.fromContactId.isEmpty()) messageRepository.updateFromContactId(twin.id, fromContactId)
                recordReception(fromContactId, decodedHopCount, decodedSnr, pathRecord?.rssi,
                    isDirectFromConsumed(pathRecord, event.pathLenByte), inboundTimestampMs, pathTakenNodeHashes.lastOrNull())
            }
            // Re-indexing points the hash at the twin, so later reactions land on the stored copy.
            if (event.senderNodeName != null) indexChannelMessageForReactions(slot, channelBody, event.unixSeconds, twin.id)
            collectReceptions(twin.id, pathRecord, true)
            return
        }
        // The channel id carries the sender-label hash so two distinct senders in the same second
        // don't collide to one id.
        val timedMsgId = "$nodeId:ch$slot:$labelHash:$inboundTimestampMs"
        val message = Message(
            id = timedMsgId, conversationId = convKey,
            fromNodeId = nodeId, fromContactId = fromContactId, isOutgoing = false,
            body = channelBody, replyToMessageId = resolvedReplyTarget,
            createdAt = currentTimeMs(), timestampMs = inboundTimestampMs,
            hopCount = decodedHopCount, rssi = path?.rssi, snr = event.snr,
            pathNodes = pathTakenNodeHashes,
            pathScope = path?.scope,
            emoji = matchedReaction?.emoji,
            pathReceptions = heardBeforeDecode(path, pathTakenNodeHashes)
        )
        messageRepository.insertAndTrimChannel(message, convKey)
        // Runs after the insert so that the receptions refer to a message id that already exists.
        registerStoredReceptions(message.id, pathRecord, pathTakenNodeHashes, message.pathReceptions)
        if (fromContactId.isNotEmpty()) {
            recordReception(fromContactId, decodedHopCount, decodedSnr, path?.rssi,
                direct = isDirectFromConsumed(path, event.pathLenByte),
                updatedAtMs = inboundTimestampMs, lastHop = pathTakenNodeHashes.lastOrNull())
        }
        // With a known sender, a recovered route and a network id, update the contact's inbound path
        // and record the path observation.
        val networkId = cachedNetworkId
        // All three are needed because the path is stored per contact and per network.
        if (pathTakenNodeHashes.isNotEmpty() && fromContactId.isNotEmpty() && networkId != null) {
            contactRepository.updateInboundPath(fromContactId, networkId, pathTakenNodeHashes, currentTimeMs())
            pathObservationRepository.record(
                contactId = fromContactId, direction = PathDirection.INBOUND,
                path = TimestampedPath(pathTakenNodeHashes, message.timestampMs),
                networkId = networkId, snr = decodedSnr)
        }
        // Adjacency is recorded even for unknown senders, and it is a no-op input only when the
        // path is empty.
        recordMeshCorePathAdjacency(cachedNetworkId, pathTakenNodeHashes, currentTimeMs())

        // Emitted only after storage, so subscribers can load the message by id.
        _events.emit(ProtocolEvent.MessageReceived(message))
        // Messages without a sender are never indexed, so no reaction or reply can later target
        // them.
        if (event.senderNodeName == null) return

        // Index the heard message under its content hash so a later reaction or reply resolves to it.
        indexChannelMessageForReactions(slot, channelBody, event.unixSeconds, message.id)
    }

}
