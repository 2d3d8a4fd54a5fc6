/*
 * Turns decoded Ramble frames received over APRS into stored channel messages, reactions and reply
 * or body updates, and publishes the results as protocol events. handleRamble branches on the
 * frame type. Channel messages must belong to a joined hashtag channel and pass dedup before they
 * are inserted. Reactions first resolve a conversation scope and then a target message. Extensions
 * attach to a message that is already stored, or are parked. currentTnc2 is read while a message
 * is handled, so it should hold the current packet's raw line before handleRamble runs.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Reaction
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableSharedFlow

class AprsProtocol(
    internal val nodeId: String,
    internal val debugLog: DebugLogManager,
    internal val store: AprsStore,
    internal val station: () -> AprsTxStation,
) {

    /**
     * Checked with source, "#channel" destination, text and time; a hit drops a channel message
     * before anything is stored or emitted.
     */
    private val dedup = AprsDedup()

    /**
     * With no replay, collectors see only events emitted after they subscribe; up to 64 events are
     * buffered for slow collectors.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    /** Raw TNC2 line of the packet being handled; stored as the raw packet
     *  of the message it yields. */
    private var currentTnc2: String? = null

    /**
     * Extensions whose origin message is not found, keyed "source|messageId" with the time they
     * were parked; a later extension with the same key replaces the earlier entry.
     */
    private val pendingExtensions = LinkedHashMap<String, Pair<RambleFrame.Extension, Long>>()

    private suspend fun handleRamble(
        interpretation: AprsInterpretation,
        f: RambleFrame,
        networkId: String,
        now: Long,
    ) {
        val source = interpretation.source
        when (f) {
            is RambleFrame.ChannelMessage -> {
                val channel = store.hashtagChannels(nodeId, networkId)
                    .find { it.channelId == f.channel }
                if (channel == null) {
                    debugLog.log(
                        nodeId, logName, DebugLogEntry.Direction.EVENT,
                        "Hashtag message on ${f.channel}, not joined",
                    )
                    return
                }
                val text = RambleFrame.sanitizeText(f.text).trim()
                if (text.isEmpty()) return
                // Dedup runs on the sanitized, trimmed text, so copies that differ only in
                // surrounding whitespace count as repeats.
                if (dedup.isRepeatedMessage(source, "#${f.channel}", text, now)) return
                // The reply is resolved only inside this channel's conversation; an unknown ref
                // leaves the reply unset instead of dropping the message.
                val replyToId = f.replyTo?.let { ref ->
                    findByRef(ref, channel.conversationKey, null)?.id
                }
                val msg = inboundMessage(
                    interpretation,
                    "#${f.channel}",
                    f.messageId,
                    text,
                    now,
                ).copy(channelId = channel.conversationKey, replyToMessageId = replyToId)
                store.insertChannelMessage(msg, channel.conversationKey)
                // The raw packet is saved under the new message id after the insert; currentTnc2
                // may be null here.
                store.saveRawPacket(msg.id, currentTnc2, now)
                rememberFrameMessage(msg.id, now)
                _events.emit(ProtocolEvent.MessageReceived(msg))
            }
            is RambleFrame.Reaction -> {
                // The first element of the pair is a channel conversation key and the second is a
                // direct-contact id, so only one conversation is searched.
                val key: Pair<String?, String?> = when (val scope = f.scope) {
                    RambleFrame.Scope.General -> (generalKey() ?: return) to null
                    is RambleFrame.Scope.Hashtag -> {
                        val conversationKey = store.hashtagChannels(nodeId, networkId)
                            .find { it.channelId == scope.channel }?.conversationKey ?: return
                        conversationKey to null
                    }
                    is RambleFrame.Scope.Direct -> {
                        // A direct reaction addressed to another station, or one that arrives when
                        // no station address is known, is dropped.
                        if (scope.station != stationAddress()?.text) return
                        null to Contact.aprsId(source)
                    }
                }
                val target = findByRef(f.target, key.first, key.second) ?: return
                val reaction = Reaction(
                    target.id,
                    Contact.aprsId(source),
                    f.emoji,
                    now,
                )
                store.addReaction(reaction)
                _events.emit(ProtocolEvent.ReactionReceived(reaction))
            }
            is RambleFrame.Extension -> {
                // Continuation of a staircased message: never user-visible
                // on its own. Attach to the already-synced copy or park.
                val originRef = RambleFrame.Ref(source, f.messageId)
                val sourceAddress = Contact.aprsId(source)
                // The general conversation is searched first, then the sender's direct
                // conversation, so a staircased direct message resolves through the second lookup.
                val target = generalKey()?.let { findByRef(originRef, it, null) }
                    ?: findByRef(originRef, null, sourceAddress)
                if (target == null) {
                    // Drop parked extensions older than five minutes.
                    pendingExtensions.entries.removeAll { (_, v) ->
                        now - v.second > 300_000L
                    }
                    pendingExtensions["$source|${f.messageId}"] = f to now
                    return
                }
                val replyToId = f.replyTo?.let { ref ->
                    findByRef(ref, target.channelId, target.dmContactId)?.id
                }
                // The body is passed only as sanitized fullText; when fullText is absent, null is
                // passed as the body.
                store.updateReplyAndBody(
                    target.id,
                    replyToId,
                    f.fullText?.let { RambleFrame.sanitizeText(it) },
                )
            }
        }
    }

}
