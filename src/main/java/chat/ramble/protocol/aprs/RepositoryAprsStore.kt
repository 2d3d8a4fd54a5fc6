/*
 * Persists what the APRS protocol layer hears and sends by passing each store call to one or more
 * app repositories, normalising or merging data on the way. Most calls go straight to one
 * repository; the optional repositories turn their calls into no-ops when absent. Channels are
 * tied to a node through slot-indexed assignments: named channels take a caller-chosen slot, while
 * hashtag channels fill free slots from 3 upward and are read back from that same range. The
 * app-state repository holds small per-key values, such as the per-identity message counter and
 * the per-contact DM digipeater entry.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.HopSample
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.Waypoint
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.AprsDigipeaterRepository
import chat.ramble.domain.repository.AprsRawPacketRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.WaypointRepository

import java.util.Locale

/**
 * An [AprsStore] backed by the app's repositories.
 *
 * The core repositories are required. The optional ones (raw packets, path
 * observations, hop samples, digipeaters, waypoints and relay signals) may be
 * null, in which case the matching records are simply skipped.
 */
class RepositoryAprsStore(
    private val nodeRepository: NodeRepository,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val appStateRepository: AppStateRepository,
    private val rawPacketRepository: AprsRawPacketRepository? = null,
    private val pathObservationRepository: PathObservationRepository? = null,
    private val hopSampleRepository: HopSampleRepository? = null,
    private val digipeaterRepository: AprsDigipeaterRepository? = null,
    private val waypointRepository: WaypointRepository? = null,
    private val relaySignalRepository: RelaySignalRepository? = null,
) : AprsStore {
    override suspend fun recordDigipeaterService(
        callSsid: String,
        wideLevel: Int,
        atMs: Long,
    ) {
        // The call-sign is uppercased with Locale.ROOT so the stored form does not depend on the
        // device locale, for example a Turkish locale changing how "i" is uppercased.
        digipeaterRepository?.recordService(callSsid.uppercase(Locale.ROOT), wideLevel, atMs)
    }

    override suspend fun recordHopSample(
        contactId: String,
        networkId: String,
        nodeId: String,
        hops: Int,
        atMs: Long,
    ) {
        // The id joins contact, time and hop count, so contact "C1" heard at 5000 ms over 2 hops
        // gives "C1:5000:2"; a second sample with the same three values yields the same id.
        hopSampleRepository?.insert(
            HopSample(
                id = "$contactId:$atMs:$hops",
                contactId = contactId,
                timestampMs = atMs,
                hops = hops,
                networkId = networkId,
                nodeId = nodeId,
            ),
        )
    }

    override suspend fun appendRawPacket(
        messageId: String,
        tnc2: String,
        atMs: Long,
    ) {
        // Appending never creates a record: with no raw-packet repository, or no packet saved yet
        // under this message id, the call returns without storing anything.
        val repo = rawPacketRepository ?: return
        val current = repo.get(messageId) ?: return
        // A line is compared whole, so duplicate copies of one packet are kept once. With "A\nB"
        // stored, appending "B" changes nothing, while appending "C" stores "A\nB\nC".
        if (current.lines().any { it == tnc2 }) return
        repo.save(messageId, "$current\n$tnc2", atMs)
    }

    override suspend fun recordInboundRoute(
        contactId: String,
        networkId: String,
        hops: List<String>,
        atMs: Long,
    ) {
        // The hop list and its time are stored as an inbound path for this contact on this
        // network.
        pathObservationRepository?.record(
            contactId,
            PathDirection.INBOUND,
            TimestampedPath(hops, atMs),
            networkId,
        )
    }

    override suspend fun recordOutboundRoute(
        contactId: String,
        networkId: String,
        hops: List<String>,
        atMs: Long,
    ) {
        // The same as the inbound case, except the path is tagged OUTBOUND so the two directions
        // are kept apart.
        pathObservationRepository?.record(
            contactId,
            PathDirection.OUTBOUND,
            TimestampedPath(hops, atMs),
            networkId,
        )
    }

    override suspend fun dropDmDigipeaters(contactId: String) {
        // Removes the per-contact app-state entry built from the contact id; other contacts'
        // entries are untouched.
        appStateRepository.delete(AppStateKeys.aprsDmDigipeaters(contactId))
    }

    override suspend fun recordRelayHeard(
        networkId: String,
        nodeId: String,
        callSsid: String,
        atMs: Long,
    ) {
        // Does nothing when no relay-signal repository was supplied.
        relaySignalRepository?.record(networkId, nodeId, callSsid, atMs, null, null)
    }

    override suspend fun upsertWaypoint(waypoint: Waypoint) {
        waypointRepository?.upsert(waypoint)
    }

    override suspend fun recordRepeats(
        messageId: String,
        relays: List<RelayInfo>,
        repeatedAtMs: Long?,
    ) {
        // A non-null repeat time marks the message REPEATED and stores the relays with that time.
        // A null time stores only the relays through updateInboundRelays.
        if (repeatedAtMs != null) {
            messageRepository.updateSendState(
                messageId = messageId,
                sendState = SendState.REPEATED,
                relays = relays,
                lastRepeatTimestampMs = repeatedAtMs,
            )
        } else {
            messageRepository.updateInboundRelays(messageId, relays)
        }
    }

    override suspend fun recordAckPath(
        messageId: String,
        path: List<String>,
    ) {
        // Stores the given hop list as this message's path.
        messageRepository.updatePath(messageId, path)
    }

    override suspend fun saveRawPacket(
        messageId: String,
        tnc2: String,
        atMs: Long,
    ) {
        // Unlike appendRawPacket, this writes the packet text under the message id as given,
        // without reading what is already stored.
        rawPacketRepository?.save(messageId, tnc2, atMs)
    }

    override suspend fun networkIdOf(nodeId: String): String? = nodeRepository.getById(nodeId)?.networkId

    override suspend fun ensureChannel(
        nodeId: String,
        networkId: String,
        slot: Int,
        name: String,
        mode: ChannelMode?,
    ): String {
        // One APRS Channel per name; the assignment binds it to this node's slot.
        val channel = channelRepository.findOrCreate(NodeProtocol.APRS, name, ByteArray(0))
        // The assignment id comes from the node and slot, so upserting replaces whatever channel
        // that node had in this slot rather than adding a second binding.
        channelAssignmentRepository.upsert(
            ChannelAssignment(
                id = ChannelAssignment.idFor(nodeId, slot),
                nodeId = nodeId,
                channelId = channel.id,
                slotIndex = slot,
                deviceReportedName = name,
            ),
        )
        // The returned id belongs to the network-specific channel record. A null mode leaves that
        // record's mode unchanged, so callers can pass null when they have no mode to apply.
        return networkChannelRepository.findOrCreate(networkId, channel.id).also { id ->
            if (mode != null) networkChannelRepository.setMode(id, mode)
        }
    }

    override suspend fun getContact(contactId: String): Contact? = contactRepository.getById(contactId)

    override suspend fun upsertContact(contact: Contact) = contactRepository.upsert(contact)

    override suspend fun updateLastSeen(
        contactId: String,
        networkId: String,
        nodeId: String,
        nowMs: Long,
        hops: Int?,
    ) = contactRepository.updateLastSeen(contactId, networkId, nodeId, nowMs, hops)

    override suspend fun updateInboundPath(
        contactId: String,
        networkId: String,
        path: List<String>,
        nowMs: Long,
    ) = contactRepository.updateInboundPath(contactId, networkId, path, nowMs)

    override suspend fun updateStatus(
        contactId: String,
        text: String,
        nowMs: Long,
    ) = contactRepository.updateStatusMessage(contactId, text, nowMs)

    override suspend fun insertChannelMessage(
        message: Message,
        conversationKey: String,
    ) = messageRepository.insertAndTrimChannel(message, conversationKey)

    override suspend fun insertDirectMessage(
        message: Message,
        contactId: String,
    ) = messageRepository.insertAndTrimDm(message, contactId)

    override suspend fun updateSendState(
        messageId: String,
        state: SendState,
        atMs: Long?,
        error: String?,
    ) {
        // Keep the relays recorded earlier instead of clearing them, and set
        // ackedAtMs only when the new state is DELIVERED.
        val existing = messageRepository.getById(messageId)?.relays ?: emptyList()
        // Every state stores atMs as lastRepeatTimestampMs. For DELIVERED at 9000, both it and
        // ackedAtMs become 9000; for any other state, ackedAtMs is null.
        messageRepository.updateSendState(
            messageId,
            state,
            relays = existing,
            lastRepeatTimestampMs = atMs,
            ackedAtMs = if (state == SendState.DELIVERED) atMs else null,
            sendError = error,
        )
    }

    override suspend fun adoptNetworkHashtags(
        nodeId: String,
        networkId: String,
    ) {
        // Skip channels this node already has assigned, and pick hashtag slots
        // that are not yet in use, so adoption neither duplicates a channel
        // under another slot nor overwrites an existing binding.
        val assignments = channelAssignmentRepository.getForNode(nodeId)
        // Channel ids this node already uses. Any network channel pointing at one of them is
        // filtered out before slots are picked.
        val conflicts = assignments.map { it.channelId }.toSet()
        // Occupied slots, kept mutable so each adoption can reserve its slot. This stops a later
        // channel in the same pass from taking it.
        val used = assignments.map { it.slotIndex }.toMutableSet()
        val channels = channelRepository
        // Only network channels for the given network are considered; the others are filtered out
        // before any channel lookup.
        networkChannelRepository.getAll()
            .filter { it.networkId == networkId && it.channelId !in conflicts }
            .forEach { nc ->
                val channel = channels.getById(nc.channelId) ?: return@forEach
                // Only APRS channels whose name begins with "#" are adopted; others, or ids with
                // no channel record, are skipped.
                if (channel.protocol != NodeProtocol.APRS ||
                    !channel.name.startsWith("#")
                ) {
                    return@forEach
                }
                // Hashtag channels start at slot 3.
                val slot = generateSequence(3) { it + 1 }.first { it !in used }
                // With used slots {0, 1, 3}, the first adopted channel takes 4 and the next takes
                // 5.
                used += slot
                channelAssignmentRepository.upsert(
                    ChannelAssignment(
                        id = ChannelAssignment.idFor(nodeId, slot),
                        nodeId = nodeId,
                        channelId = channel.id,
                        slotIndex = slot,
                        deviceReportedName = channel.name,
                    ),
                )
            }
    }

    /**
     * The result reads back the slot range that adoptNetworkHashtags fills: assignments at slot 3
     * or above whose channel name begins with "#". The channel's protocol is not checked here.
     */
    override suspend fun hashtagChannels(
        nodeId: String,
        networkId: String,
    ): List<AprsHashtagChannel> =
        channelAssignmentRepository.getForNode(nodeId)
            .filter { it.slotIndex >= 3 }
            .mapNotNull { a ->
                val ch = channelRepository.getById(a.channelId) ?: return@mapNotNull null
                if (!ch.name.startsWith("#")) return@mapNotNull null
                // findOrCreate may create the network channel for this network if it does not
                // exist yet, so reading this list can also write.
                AprsHashtagChannel(
                    slot = a.slotIndex,
                    name = ch.name,
                    conversationKey = networkChannelRepository.findOrCreate(networkId, ch.id),
                )
            }

    override suspend fun recentChannelMessages(
        conversationKey: String,
        limit: Int,
    ) = messageRepository.recentForChannel(conversationKey, limit)

    override suspend fun recentDirectMessages(
        contactId: String,
        limit: Int,
    ) = messageRepository.recentForDm(contactId, limit)

    /**
     * Returns null when no message has this id.
     */
    override suspend fun getMessage(messageId: String): Message? = messageRepository.getById(messageId)

    override suspend fun updateReplyAndBody(
        messageId: String,
        replyToId: String?,
        body: String?,
    ) = messageRepository.updateReplyAndBody(messageId, replyToId, body)

    override suspend fun addReaction(reaction: Reaction) = messageRepository.addReaction(reaction)

    /**
     * Delegates to failSendingForNode for this node, passing a fixed error text about the radio
     * disconnecting.
     */
    override suspend fun failInterruptedSends(nodeId: String) =
        messageRepository.failSendingForNode(nodeId, "Not sent: the radio disconnected")

    override suspend fun nextMessageId(identityId: String): String {
        // The counter is persisted per identity so message numbers keep
        // counting across restarts; it wraps back to 1 after MAX_MESSAGE_ID.
        val key = AppStateKeys.aprsMessageCounter(identityId)
        // A missing or non-numeric stored value counts as 1, so the first message for an identity
        // gets "1" and "2" is stored for the next.
        val current = appStateRepository.get(key)?.toIntOrNull() ?: 1
        // The value returned is the one read, and its successor is stored. A stored "99999"
        // returns "99999" and stores "1".
        appStateRepository.set(key, if (current < MAX_MESSAGE_ID) (current + 1).toString() else "1")
        return current.toString()
    }

    private companion object {
        /** Highest message number before the counter wraps to 1. */
        const val MAX_MESSAGE_ID = 99999
    }
}
