/*
 * Handles an incoming MeshCore direct message: resolves the sender, separates reactions, replies
 * and quotes from plain text, then stores the message and records the route it took. Each DM runs
 * through one suspend handler that reads the shared caches below, writes to the message, contact
 * and path-observation repositories, and finally publishes a MessageReceived event. The cached
 * network id decides whether inbound-path data can be saved.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val pathObservationRepository: PathObservationRepository,
    internal val debugLog: DebugLogManager,
) {

    /**
     * Read without locking from the handler; while it is null, inbound paths are not written to
     * the contact or observation repositories.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    private val _events = MutableSharedFlow<ProtocolEvent>()

    private var myDeviceName: String = "companion"

    /** Recently seen DMs, keyed by sender contact id and message hash, mapped to the local message id. */
    private val recentDmMessages: LinkedHashMap<DmMessageKey, String> = LinkedHashMap()

    /**
     * DMs from senders that resolveSenderId cannot map are logged and dropped before anything is
     * stored.
     */
    private suspend fun handleIncomingContactMessage(event: MeshCorePacketParser.Event.ContactMessage) {
        val fromContactId = resolveSenderId(event.fromHexId)
        if (fromContactId == null) {
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.EVENT,
                "DM from unknown contact ${event.fromHexId} dropped",
            )
            return
        }
        var answered: SentReaction? = null
        var body = event.body
        // A reaction whose hash matches one of our own sent reactions is kept as a message
        // carrying its emoji; any other reaction goes to handleIncomingDmReaction and nothing is
        // stored.
        val dmReaction = MeshCoreReactionParser.parseDmReaction(event.body)
        if (dmReaction != null) {
            answered = answeredReaction(DmMessageKey(fromContactId, dmReaction.messageHash))
            if (answered == null) {
                handleIncomingDmReaction(dmReaction, fromContactId)
                return
            }
            // A reaction to one of our own reactions is stored as a message carrying the emoji.
            body = dmReaction.emoji
        }
        val timestampMs = event.unixSeconds.unsignedToLongMs()
        // With no pending path, the path is empty and rssi and scope stay null.
        val consumed = consumeIncomingPathForDm(event.fromHexId)
        val pathNodeIds = consumed?.pathNodeIds ?: emptyList()
        var replyToId: String? = answered?.targetMessageId
        // A reply hash is looked up first among recent DMs, then among our sent reactions; the
        // reply prefix is stripped from the body only on a match.
        if (answered == null) {
            val reply = MeshCoreReactionParser.parseReply(event.body)
            if (reply != null) {
                val key = DmMessageKey(fromContactId, reply.messageHash)
                val quotedId = recentDmMessages[key]
                if (quotedId != null) {
                    replyToId = quotedId
                    body = reply.body
                } else {
                    val replyReaction = answeredReaction(key)
                    if (replyReaction != null) {
                        answered = replyReaction
                        replyToId = replyReaction.targetMessageId
                        body = reply.body
                    }
                }
            }
        }
        if (replyToId == null) {
            // Fall back to matching a quoted text against the recent messages of this DM.
            replyToId = resolveQuoteReplyTarget(event.body) { messageRepository.recentForDm(fromContactId, 50) }
        }

        // The id joins node, sender hex id and sender timestamp, while timestampMs is the local
        // receive time. With three path node ids the hop count is 3; with an empty path it comes
        // from pathLenByte.
        val message = Message(
            id = "$nodeId:dm:${event.fromHexId}:$timestampMs",
            channelId = null,
            senderId = fromContactId,
            nodeId = nodeId,
            dmContactId = fromContactId,
            isOutgoing = false,
            text = body,
            replyToId = replyToId,
            timestampMs = currentTimeMs(),
            senderTimestampMs = timestampMs,
            hopCount = pathNodeIds.size.takeUnless { pathNodeIds.isEmpty() }
                ?: meshCorePathHopCount(event.pathLenByte),
            rssi = consumed?.rssi,
            snr = event.snr,
            pathNodeIds = pathNodeIds,
            scope = consumed?.scope,
            answeredReactionEmoji = answered?.emoji,
            pathReceptions = heardBeforeDecode(consumed, pathNodeIds),
        )
        messageRepository.insertAndTrimDm(message, fromContactId)
        // Runs after the insert, so the stored message id already exists when receptions are
        // attached to it.
        registerStoredReceptions(message.id, consumed, pathNodeIds, message.pathReceptions)
        recordReception(
            fromContactId,
            pathNodeIds.size.takeUnless { pathNodeIds.isEmpty() } ?: meshCorePathHopCount(event.pathLenByte),
            consumed?.snr ?: event.snr,
            consumed?.rssi,
            isDirectFromConsumed(consumed, event.pathLenByte),
            timestampMs,
            pathNodeIds.lastOrNull(),
        )
        if (pathNodeIds.isNotEmpty()) {
            val networkId = cachedNetworkId
            if (networkId != null) {
                contactRepository.updateInboundPath(fromContactId, networkId, pathNodeIds, currentTimeMs())
                pathObservationRepository.record(
                    fromContactId,
                    PathDirection.INBOUND,
                    TimestampedPath(pathNodeIds, message.timestampMs),
                    networkId,
                    consumed?.snr ?: event.snr,
                )
            }
        }
        // Called even when the path is empty or the network id is null.
        recordMeshCorePathAdjacency(cachedNetworkId, pathNodeIds, currentTimeMs())
        // A MutableSharedFlow with no replay drops the event when nothing is collecting; otherwise
        // emit suspends until collectors take it.
        _events.emit(ProtocolEvent.MessageReceived(message))
        // Indexes the final body, so replies are keyed by their stripped text and reaction replies
        // by the emoji.
        indexDmMessageForReactions(fromContactId, body, event.unixSeconds, message.id)
    }
}
