/*
 * Matches MeshCore reactions and quote-replies to locally stored messages and announces the
 * results as protocol events. A reaction names its target only by a hash of the target's body and
 * sender timestamp, so incoming messages are indexed under that hash in bounded maps. Reactions
 * that arrive before their target are buffered and replayed when the target is indexed. Resolved
 * reactions are written to the MessageRepository and then emitted on the shared flow, which also
 * carries ADVERT activity records. Nothing here synchronizes the LinkedHashMaps, so calls into
 * them are expected to be serialized.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

/**
 * nodeId becomes the owner of emitted activity records and prefixes their ids.
 */
class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
) {

    /**
     * With replay 0, late collectors never see earlier events. Up to 64 events can be buffered for
     * slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(replay = 0, extraBufferCapacity = 64)

    // Maps for reaction resolution: (channelIndex, messageHash) -> local messageId
    private val recentChannelMessages = LinkedHashMap<ChannelMessageKey, String>()
    private val recentDmMessages = LinkedHashMap<DmMessageKey, String>()

    /**
     * Each key holds a list because several reactions can target the same message before that
     * message arrives.
     */
    private val pendingChannelReactions = LinkedHashMap<ChannelMessageKey, MutableList<PendingChannelReaction>>()
    private val pendingDmReactions = LinkedHashMap<DmMessageKey, MutableList<PendingDmReaction>>()

    /**
     * These maps hold reactions this node sent, keyed by hash. They are consulted only through
     * answeredReaction.
     */
    private val sentChannelReactions = LinkedHashMap<ChannelMessageKey, SentReaction>()
    private val sentDmReactions = LinkedHashMap<DmMessageKey, SentReaction>()

    private suspend fun handleIncomingChannelReaction(
        parsed: MeshCoreReactionParser.ParsedChannelReaction,
        senderName: String,
        channelIndex: Int,
    ) {
        // Channel reactions identify the sender only by display name,
        // so resolve it against known contacts.
        val fromContactId = resolveContactByName(senderName)
        // The channel index is part of the key, so equal hashes on different channels stay apart.
        val key = ChannelMessageKey(channelIndex = channelIndex, messageHash = parsed.messageHash)
        val targetMessageId = recentChannelMessages[key]

        // The key is removed and re-inserted to move it to the end of insertion order.
        // evictIfNeeded drops entries from the front, so recently matched messages survive
        // longest.
        if (targetMessageId != null) {
            // Move to end of LRU by re-inserting
            recentChannelMessages.remove(key)
            recentChannelMessages[key] = targetMessageId
            persistReaction(targetMessageId, fromContactId, parsed.emoji)
        } else {
            // Reaction arrived before the target message — buffer it
            pendingChannelReactions.getOrPut(key) { mutableListOf() }
                .add(PendingChannelReaction(parsed, fromContactId, currentTimeMs()))
            // Pending reactions are capped at 100 keys. Evicting a key discards every reaction
            // buffered under it.
            evictIfNeeded(pendingChannelReactions, 100)
        }
    }

    private suspend fun handleIncomingDmReaction(
        parsed: MeshCoreReactionParser.ParsedDmReaction,
        fromContactId: String,
    ) {
        // This lookup succeeds only when fromContactId is the same string as the peerPublicKeyHex
        // used when the message was indexed.
        val key = DmMessageKey(fromContactId, parsed.messageHash)
        val targetMessageId = recentDmMessages[key]

        if (targetMessageId != null) {
            recentDmMessages.remove(key)
            recentDmMessages[key] = targetMessageId
            persistReaction(targetMessageId, fromContactId, parsed.emoji)
        } else {
            pendingDmReactions.getOrPut(key) { mutableListOf() }
                .add(PendingDmReaction(parsed, fromContactId, currentTimeMs()))
            evictIfNeeded(pendingDmReactions, 100)
        }
    }

    /**
     * Persist a decoded reaction and announce it as an event.
     */
    private suspend fun persistReaction(messageId: String, fromContactId: String, emoji: String) {
        val reaction = Reaction(
            messageId = messageId,
            fromContactId = fromContactId,
            emoji = emoji,
            receivedAt = currentTimeMs(),
        )
        // The reaction is stored before the event is emitted, so a collector handling the event
        // can already read it from the repository.
        messageRepository.addReaction(reaction)
        _events.emit(ProtocolEvent.ReactionReceived(reaction))
    }

    /**
     * If `body` quote-replies to something, resolve the local id of the message
     * it quotes — `null` when it is not a quote-reply or the target is not known.
     */
    private suspend fun resolveQuoteReplyTarget(
        body: String,
        findCandidates: suspend () -> List<Message>,
    ): String? {
        val parsed = MeshCoreQuoteReply.parse(body) ?: return null
        val candidates = findCandidates()
        if (candidates.isEmpty()) return null
        // An empty name resolution becomes null, so the preference below does not favour messages
        // with an empty sender id.
        val quoterId = resolveContactByName(parsed.mentionName).takeIf { it.isNotEmpty() }

        // Splits are tried in order, and the first split with any match decides the result. Among
        // its matches, a message from the quoting contact wins; otherwise the first candidate in
        // list order is used. For example, with matches [A from X, B from quoter], the result is
        // B.
        for (split in parsed.splits) {
            val matches = candidates.filter { MeshCoreQuoteReply.matchesTarget(split, it.body) }
            if (matches.isEmpty()) continue
            return (matches.firstOrNull { it.fromContactId == quoterId } ?: matches.first()).id
        }
        return null
    }

    /**
     * Index a channel message so reactions to it can be matched.
     */
    private suspend fun indexChannelMessageForReactions(
        channelIndex: Int,
        body: String,
        senderTimestampSeconds: Int,
        messageId: String,
    ) {
        // The hash covers both body and sender timestamp seconds. The same text sent in different
        // seconds therefore gets a different key.
        val hash = MeshCoreReactionParser.generateMessageHash(body, senderTimestampSeconds)
        val key = ChannelMessageKey(channelIndex, hash)
        recentChannelMessages[key] = messageId
        // Up to 200 indexed messages are kept, twice the cap for pending reaction keys.
        evictIfNeeded(recentChannelMessages, 200)

        // Check for pending reactions on this message.
        drainPendingChannelReactions(key, messageId)
    }

    private suspend fun indexDmMessageForReactions(
        peerPublicKeyHex: String,
        body: String,
        senderTimestampSeconds: Int,
        messageId: String,
    ) {
        val hash = MeshCoreReactionParser.generateMessageHash(body, senderTimestampSeconds)
        val key = DmMessageKey(peerPublicKeyHex, hash)
        recentDmMessages[key] = messageId
        evictIfNeeded(recentDmMessages, 200)

        drainPendingDmReactions(key, messageId)
    }

    /**
     * A sent reaction is returned only when the same key is not also an indexed incoming message.
     * A real message that shares the hash therefore takes precedence.
     */
    private fun answeredReaction(key: ChannelMessageKey): SentReaction? =
        sentChannelReactions[key]?.takeUnless { recentChannelMessages.containsKey(key) }

    private fun answeredReaction(key: DmMessageKey): SentReaction? =
        sentDmReactions[key]?.takeUnless { recentDmMessages.containsKey(key) }

    /**
     * Record the reaction we sent under the hashes of both the wire text
     * and the bare emoji.
     */
    private fun <K> rememberSentReaction(
        index: LinkedHashMap<K, SentReaction>,
        keyOf: (String) -> K,
        wireText: String,
        emoji: String,
        senderTimestampSeconds: Int,
        targetMessageId: String,
    ) {
        val sent = SentReaction(targetMessageId, emoji)
        // Both hashes point to one SentReaction, so a reference computed over either the wire text
        // or the bare emoji resolves. Each sent reaction uses two entries, so the 200-entry cap
        // holds about 100 reactions.
        listOf(wireText, emoji).forEach { text ->
            index[keyOf(MeshCoreReactionParser.generateMessageHash(text, senderTimestampSeconds))] = sent
        }
        evictIfNeeded(index, 200)
    }

    private suspend fun drainPendingChannelReactions(key: ChannelMessageKey, messageId: String) {
        // The list is removed before persisting, so each buffered reaction is stored once, in
        // arrival order.
        pendingChannelReactions.remove(key)?.forEach { pending ->
            persistReaction(messageId, pending.fromContactId, pending.parsed.emoji)
        }
    }

    private suspend fun drainPendingDmReactions(key: DmMessageKey, messageId: String) {
        pendingDmReactions.remove(key)?.forEach { pending ->
            persistReaction(messageId, pending.fromContactId, pending.parsed.emoji)
        }
    }

    /**
     * Entries are dropped oldest-first in insertion order until size is at most maxSize. For
     * example, size 203 with maxSize 200 removes the three oldest.
     */
    private fun <K, V> evictIfNeeded(map: LinkedHashMap<K, V>, maxSize: Int) {
        if (map.size <= maxSize) return
        val it = map.entries.iterator()
        while (map.size > maxSize && it.hasNext()) {
            it.next()
            // Removing through the iterator keeps the loop from failing with a
            // concurrent-modification error.
            it.remove()
        }
    }

    /** Emit an ADVERT activity for a contact's advert. */
    private suspend fun emitAdvertActivity(
        contactId: String,
        name: String,
        role: String,
        timestampMs: Long,
        position: GeoPosition? = null,
    ) {
        // The id depends only on node, contact and timestamp. The same advert reported twice with
        // equal timestampMs therefore yields the same id.
        val id = "$nodeId:activity:ADVERT:$contactId:$timestampMs"
        _events.emit(
            ProtocolEvent.ActivityReceived(
                ActivityRecord(
                    id = id,
                    ownerNodeId = nodeId,
                    activityType = ActivityType.ADVERT,
                    subjectContactId = contactId,
                    occurredAt = timestampMs,
                    payloadJson = Json.encodeToString(
                        ActivityPayload.serializer(),
                        ActivityPayload.Advert(
                            displayName = name,
                            role = role,
                            latitude = position?.latitude,
                            longitude = position?.longitude,
                        ),
                    ),
                )
            )
        )
    }

}
