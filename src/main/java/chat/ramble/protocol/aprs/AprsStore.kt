/*
 * Declares the suspending storage contract that the APRS code calls to allocate IDs, look up
 * networks, set up channels, and read and write contacts, messages, reactions and send states.
 * Every member suspends, so callers must run in a coroutine. Abstract members return data or write
 * the core records. Members with a body default to doing nothing, and those cover hashtag
 * adoption, interrupted sends, raw packets, route and repeat accounting, waypoints and relay
 * stations, so those records exist only if an implementation overrides them.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.Waypoint

/**
 * The persistence surface the APRS core needs, kept as an interface so the core stays free of any
 * database dependency. "DM" == a direct message to one callsign; "channel" == the broadcast/group bucket.
 * Members with an empty body are optional for implementations.
 */
interface AprsStore {
    // --- identity ---
    suspend fun nextMessageId(identityId: String): String
    suspend fun networkIdOf(nodeId: String): String?

    // --- channels ---

    suspend fun ensureChannel(
        nodeId: String,
        networkId: String,
        slot: Int,
        name: String,
        mode: ChannelMode?,
    ): String

    /**
     * The default does nothing, whereas hashtagChannels below has no default and must always be
     * implemented.
     */
    suspend fun adoptNetworkHashtags(nodeId: String, networkId: String) {}

    suspend fun hashtagChannels(nodeId: String, networkId: String): List<AprsHashtagChannel>

    // --- session ---

    /** Fails outbound messages that an earlier session left unsent. */
    suspend fun failInterruptedSends(nodeId: String) {}

    // --- contacts & messages ---
    suspend fun getContact(contactId: String): Contact?
    suspend fun upsertContact(contact: Contact)
    suspend fun updateStatus(contactId: String, text: String, nowMs: Long)
    /**
     * hops is nullable, so a last-seen time can be stored without a hop count.
     */
    suspend fun updateLastSeen(contactId: String, networkId: String, nodeId: String, nowMs: Long, hops: Int?)
    suspend fun updateInboundPath(contactId: String, networkId: String, path: List<String>, nowMs: Long)
    suspend fun getMessage(messageId: String): Message?
    suspend fun insertDirectMessage(message: Message, contactId: String)
    /**
     * Channel messages are keyed by a conversation key string, while direct messages are keyed by
     * a contact ID.
     */
    suspend fun insertChannelMessage(message: Message, conversationKey: String)
    /**
     * limit caps how many messages come back; the interface sets no order on them.
     */
    suspend fun recentDirectMessages(contactId: String, limit: Int): List<Message>
    suspend fun recentChannelMessages(conversationKey: String, limit: Int): List<Message>
    suspend fun addReaction(reaction: Reaction)
    /**
     * atMs is nullable and error defaults to null, so a state change can be stored without a time
     * or error text.
     */
    suspend fun updateSendState(messageId: String, state: SendState, atMs: Long?, error: String? = null)
    suspend fun updateReplyAndBody(messageId: String, replyToId: String?, body: String?)
    suspend fun recordAckPath(messageId: String, path: List<String>) {}

    /** Adds a raw TNC2 wire record to a message. */
    suspend fun appendRawPacket(messageId: String, tnc2: String, atMs: Long) {}

    /** Stores a raw TNC2 wire record for a message. */
    suspend fun saveRawPacket(messageId: String, tnc2: String, atMs: Long) {}

    // --- observed routes + repeat accounting ---

    suspend fun recordInboundRoute(contactId: String, networkId: String, hops: List<String>, atMs: Long) {}

    /**
     * Like recordInboundRoute, this defaults to doing nothing, so a store that does not override
     * it keeps no outbound paths.
     */
    suspend fun recordOutboundRoute(contactId: String, networkId: String, hops: List<String>, atMs: Long) {}

    suspend fun dropDmDigipeaters(contactId: String) {}

    suspend fun recordHopSample(contactId: String, networkId: String, nodeId: String, hops: Int, atMs: Long) {}

    /**
     * repeatedAtMs is nullable, so relays can be recorded without a repeat time.
     */
    suspend fun recordRepeats(messageId: String, relays: List<RelayInfo>, repeatedAtMs: Long?) {}

    // --- map waypoints and relay stations ---

    suspend fun upsertWaypoint(waypoint: Waypoint) {}

    suspend fun recordRelayHeard(networkId: String, nodeId: String, callSsid: String, atMs: Long) {}

    /**
     * wideLevel is a plain Int, and the interface places no range on it.
     */
    suspend fun recordDigipeaterService(callSsid: String, wideLevel: Int, atMs: Long) {}

}
