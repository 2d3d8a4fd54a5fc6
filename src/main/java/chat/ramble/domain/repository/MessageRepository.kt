/*
 * Declares message storage for channel and DM conversations: insertion with optional trimming,
 * read state, reactions, routing and relay metadata, send state, delivery events and deletion.
 * Most reads are Flows that re-emit when rows change, while getById, recentForChannel and
 * recentForDm return one snapshot. Several members have default bodies that do nothing or return
 * empty results, so an implementation that does not override them stores and reports nothing for
 * those features. For example, observeDeliveryEventsForDm by default emits a single empty list and
 * then completes.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.message.DeliveryEvent
import chat.ramble.domain.model.ChannelLastMessage
import chat.ramble.domain.model.DmLastMessage
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.OrphanDmThread
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.UnreadChannelRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface MessageRepository {
    fun observeForChannel(channelId: String): Flow<List<Message>>

    fun observeForDm(contactId: String): Flow<List<Message>>

    /**
     * The unread totals come in several shapes. The by-channel map is keyed by channel id and the
     * by-DM-contact map by contact id.
     */
    fun observeUnreadCount(): Flow<Int>

    fun observeUnreadCountByChannel(): Flow<Map<String, Int>>

    fun observeUnreadCountByDmContact(): Flow<Map<String, Int>>

    fun observeUnreadDmCount(): Flow<Int>

    /** Unread count for DMs that involve any of [nodeIds]. */
    fun observeUnreadDmCountForNodes(nodeIds: Collection<String>): Flow<Int>

    fun observeActiveDmContactIds(): Flow<List<String>>

    /**
     * Channels [contactId] has posted in, mapped to the latest post
     * timestamp. Empty by default.
     */
    suspend fun lastChannelPostsFromContact(contactId: String): Map<String, Long> = emptyMap()

    /** Rows for channels that have at least one unread inbound message. */
    fun observeUnreadInboundChannelRows(): Flow<List<UnreadChannelRow>>

    fun observeLastMessagePerDmContact(): Flow<List<DmLastMessage>>

    /**
     * Map values are nullable, so a channel can be present as a key with no preview message.
     */
    fun observeLastMessagePreviewByChannel(): Flow<Map<String, ChannelLastMessage?>>

    /**
     * Unlike observeDeliveryEventsForDm, limit has no default here, so every caller must choose
     * how many rows to watch.
     */
    fun observeRecentForNode(
        nodeId: String,
        limit: Int,
    ): Flow<List<Message>>

    /** Recent messages inbound from [contactId]. */
    fun observeRecentFromContact(
        contactId: String,
        limit: Int,
    ): Flow<List<Message>>

    /** Observe the replies to [messageId]. */
    fun observeReplies(messageId: String): Flow<List<Message>>

    /**
     * Unlike insertAndTrimChannel and insertAndTrimDm, this signature names no conversation, so it
     * carries nothing to trim by.
     */
    suspend fun insert(message: Message)

    suspend fun insertAndTrimChannel(
        message: Message,
        channelId: String,
    )

    suspend fun insertAndTrimDm(
        message: Message,
        contactId: String,
    )

    suspend fun addReaction(reaction: Reaction)

    suspend fun markLatestUnread(
        channelId: String?,
        dmContactId: String?,
    )

    suspend fun markRead(messageId: String)

    /** Mark many messages read at once. */
    suspend fun markReadBatch(messageIds: Collection<String>)

    suspend fun markChannelRead(channelId: String)

    suspend fun markDmRead(contactId: String)

    /** Mark every unread inbound message authored by [contactId] as read. */
    suspend fun markReadFromContact(contactId: String)

    suspend fun updatePath(
        messageId: String,
        path: List<String>,
    )

    /** Replace the inbound relays recorded for [messageId]. */
    suspend fun updateInboundRelays(
        messageId: String,
        relays: List<RelayInfo>,
    )

    /** Append a peer reception row to a sent message. No-op by default. */
    suspend fun addPathReception(
        messageId: String,
        reception: PathReception,
    ) {
    }

    /** Bulk replace path receptions for one message. No-op by default. */
    suspend fun replacePathReceptions(
        messageId: String,
        receptions: List<PathReception>,
    ) {
    }

    /** Stream up to [limit] MeshCore path rows for one contact. */
    fun observeMeshCorePathsForContact(
        contactId: String,
        limit: Int,
    ): Flow<List<TimestampedPath>>

    /** Stream up to [limit] MeshCore path rows for one network. */
    fun observeMeshCorePathsForNetwork(
        networkId: String,
        limit: Int,
    ): Flow<List<TimestampedPath>>

    /** Record a delivery event. No-op by default. */
    suspend fun addDeliveryEvent(event: DeliveryEvent) {
    }

    /**
     * Observe up to [limit] delivery events recorded for a DM with
     * [contactId]. Empty flow by default.
     */
    fun observeDeliveryEventsForDm(
        contactId: String,
        limit: Int = 100,
    ): Flow<List<DeliveryEvent>> = flowOf(emptyList())

    /**
     * Returns null when no message has this id.
     */
    suspend fun getById(messageId: String): Message?

    suspend fun findTwinInConversation(
        channelId: String,
        idSuffix: String,
    ): Message?

    suspend fun replaceContactReferences(
        nodeId: String,
        oldContactId: String,
        newContactId: String,
    )

    suspend fun markSigned(messageId: String)

    /**
     * Returns a one-shot snapshot of up to limit messages. Unlike observeForChannel, it does not
     * keep emitting.
     */
    suspend fun recentForChannel(
        channelId: String,
        limit: Int,
    ): List<Message>

    suspend fun recentForDm(
        contactId: String,
        limit: Int,
    ): List<Message>

    /**
     * Takes no limit argument, so the bound comes from the implementation rather than the caller.
     */
    suspend fun trimChannelToLimit(channelId: String)

    suspend fun trimDmToLimit(contactId: String)

    /**
     * ackedAtMs and sendError default to null, so a call that omits them passes null for both.
     * relays and lastRepeatTimestampMs have no default and must always be given, even when the
     * value is null.
     */
    suspend fun updateSendState(
        messageId: String,
        sendState: SendState,
        relays: List<RelayInfo>,
        lastRepeatTimestampMs: Long?,
        ackedAtMs: Long? = null,
        sendError: String? = null,
    )

    /** Set [Message.fromContactId] on [messageId]. */
    suspend fun updateFromContactId(
        messageId: String,
        fromContactId: String,
    )

    /** Replace the MeshCore scope on the given message. */
    suspend fun updateMeshcoreScope(
        messageId: String,
        meshcoreScope: String?,
    )

    /** Update the message body and the reply target in one shot. */
    suspend fun updateReplyAndBody(
        messageId: String,
        replyToId: String?,
        body: String?,
    )

    /** Record the number of transmit attempts for [messageId]. */
    suspend fun updateTxAttempts(
        messageId: String,
        attempts: Int,
    )

    /** Set the destination hex id of [messageId]. */
    suspend fun updateDestination(
        messageId: String,
        toHexId: String,
    )

    /** Mark sending outbound messages for [nodeId] as failed. No-op by default. */
    suspend fun failSendingForNode(
        nodeId: String,
        error: String,
    ) {
    }

    /**
     * Returns null when no message is stored for the node.
     */
    suspend fun getLatestTimestampForNode(nodeId: String): Long?

    suspend fun deleteForNode(nodeId: String)

    suspend fun deleteForContact(contactId: String)

    suspend fun deleteById(messageId: String)

    suspend fun deleteForChannel(channelId: String)

    /** Delete every DM row paired with [contactId]. */
    suspend fun deleteForDmContact(contactId: String)

    fun observeOrphanDmThreads(): Flow<List<OrphanDmThread>>

    /**
     * Emits null while the contact has no orphan DM thread; observeOrphanDmThreads above lists
     * every such thread at once.
     */
    fun observeOrphanDmThread(contactId: String): Flow<OrphanDmThread?>
}
