/*
 * Turns a user's reaction on a stored message into a MeshCore text frame and transmits it, either
 * to the message's group channel or to its direct-message contact. Both paths follow the same
 * order: build the wire text from the emoji, the original body and the target time, then build the
 * frame, persist the reaction, record it under its wire text, apply the routing scope and send it
 * as a control frame. Reactions that go out are therefore always stored first, and nothing is
 * stored when any lookup fails.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.LiveChannels
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) {
    private val framer = MeshCoreFramer()
    /**
     * sendReaction holds this lock for its whole body, so two reactions cannot interleave their
     * channel lookups, map updates and sends.
     */
    private val stateMutex = Mutex()

    /** Channel index on the radio mapped to the app's channel id. */
    private val channelIndexToId = mutableMapOf<Int, String>()

    /** Our own node's display name, used in debug log entries. */
    private var myDeviceName: String = ""

    /** Group-channel reactions we transmitted, keyed by channel index and wire text. */
    private val sentChannelReactions = LinkedHashMap<ChannelMessageKey, SentReaction>()

    /** Direct-message reactions we transmitted, keyed by contact and wire text. */
    private val sentDmReactions = LinkedHashMap<DmMessageKey, SentReaction>()

    /** Result of building a frame for a live channel: the frame, or a failure reason when it is null. */
    private class LiveFrame(
        val frame: ByteArray?,
        val failure: String?,
        val scope: String,
    )

    /**
     * Sends a reaction to a stored message, either on the message's group channel
     * or as a direct message to its contact. The reaction is persisted and
     * remembered before the frame goes out; nothing is sent if the target message,
     * its channel or the contact's public key is unknown.
     */
    suspend fun sendReaction(messageId: String, emoji: String, fromContactId: String) {
        stateMutex.withLock {
            val message = messageRepository.getById(messageId) ?: return@withLock
            // The node's own timestamp is preferred over the app timestamp, and both are truncated
            // to whole seconds; for example, 1_700_000_000_750 ms becomes 1_700_000_000.
            val targetUnixSeconds = (message.nodeTimestampMs?.let { it / 1000L }
                ?: (message.timestampMs / 1000L)).toInt()
            val nowSeconds = (currentTimeMs() / 1000L).toInt()

            if (message.channelId != null) {
                val channelId = ConversationKeys.channelIdOf(message.channelId!!)
                // Reverse lookup by value. If several indexes map to the same channel id, the
                // first one in iteration order is used. An unmapped channel ends the call
                // silently.
                val entry = channelIndexToId.entries.firstOrNull { it.value == channelId } ?: return@withLock
                val channelIndex = entry.key
                val wireText = MeshCoreReactionParser.buildChannelReactionText(emoji, message.body, targetUnixSeconds)

                var live: LiveFrame? = null
                // On a live channel the live frame replaces the plain channel frame. If it cannot
                // be built, the call logs the reason and returns before persisting, so no reaction
                // is stored without being sent.
                if (LiveChannels.isLive(channelIndex)) {
                    live = liveGroupText(channelIndex, wireText, nowSeconds, message.channelId)
                    if (live.frame == null) {
                        debugLog.log(
                            nodeId,
                            myDeviceName,
                            DebugLogEntry.Direction.EVENT,
                            "Live reaction not sent: ${live.failure}",
                        )
                        return@withLock
                    }
                }

                // A non-null live means its frame was already checked as non-null, so the plain
                // frame is built only for non-live channels.
                val frame = live?.frame ?: framer.buildSendChannelTextMessage(channelIndex, wireText, nowSeconds)
                persistReaction(messageId, fromContactId, emoji)
                rememberSentReaction(
                    sentChannelReactions,
                    { ChannelMessageKey(channelIndex, it) },
                    wireText,
                    emoji,
                    nowSeconds,
                    messageId,
                )
                // Live frames carry their own scope; plain channel sends need the flood scope applied.
                if (live == null) {
                    // The raw channelId is passed here, not the normalized id used for the index
                    // lookup.
                    applyFloodScope(message.channelId)
                }
                sendControlFrame(frame, PendingSend.Kind.CONTROL)
                return@withLock
            }

            // A message with neither a channel nor a DM contact produces no reaction.
            if (message.dmContactId == null) return@withLock
            val contact = contactRepository.getById(message.dmContactId) ?: return@withLock
            // Without a public key the contact cannot be addressed, so the reaction is dropped
            // before anything is persisted.
            val publicKey = contact.publicKey ?: return@withLock
            val wireText = MeshCoreReactionParser.buildDmReactionText(emoji, message.body, targetUnixSeconds)
            val frame = framer.buildSendContactTextMessage(publicKey, wireText, nowSeconds)
            persistReaction(messageId, fromContactId, emoji)
            // DM reactions are keyed by contact id rather than by channel index, so equal wire
            // text sent to different contacts gives separate entries.
            rememberSentReaction(
                sentDmReactions,
                { DmMessageKey(message.dmContactId, it) },
                wireText,
                emoji,
                nowSeconds,
                messageId,
            )
            // The DM routing scope is set just before sending, mirroring the flood scope on the
            // channel path.
            applyDmScope(message.dmContactId)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
        }
    }
}
