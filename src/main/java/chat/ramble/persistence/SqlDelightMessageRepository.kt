/*
 * Implements the message store on a SQLDelight database: reactive reads, one-shot lookups and
 * writes for channel and DM messages, plus their reactions, delivery events and hourly delivery
 * tallies. Each observe method turns a query into a Flow that re-runs on table changes, maps rows
 * to domain types on Dispatchers.Default and drops repeated equal results. List-valued fields such
 * as reactions, relays, path ids and path receptions are stored as JSON strings and rebuilt on
 * read. Multi-step writes (insert plus trim, reaction merge, send-state change plus outcome tally,
 * contact rewrite) run inside one transaction so a partial change is never committed.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.DeliveryOutcome
import chat.ramble.domain.model.DeliveryOutcomes
import chat.ramble.domain.model.DmLastMessage
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.OrphanDmThread
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.samePath
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import chat.ramble.db.MessageEntity
import chat.ramble.domain.model.NodeProtocol
import kotlinx.serialization.Serializable

/**
 * Holds no state besides the database handle, so every call reads or writes the database directly.
 */
class SqlDelightMessageRepository(
    private val db: RambleDatabase,
) : MessageRepository {

    /**
     * Rows that toMessageOrNull rejects are dropped rather than failing the flow, and the list is
     * reversed from the query's row order before it is emitted.
     */
    override fun observeForChannel(channelId: String): Flow<List<Message>> =
        db.messageQueries
            .selectForChannel(channelId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::ChannelMessagesFlow)
            .distinctUntilChanged()

    /**
     * Same pipeline as observeForChannel, keyed by the DM contact instead of the channel.
     */
    override fun observeForDm(contactId: String): Flow<List<Message>> =
        db.messageQueries
            .selectForDm(contactId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::DmMessagesFlow)
            .distinctUntilChanged()

    /**
     * Rows whose dmContactId is null are skipped, so the list holds only non-null contact ids in
     * query order.
     */
    override fun observeActiveDmContactIds(): Flow<List<String>> =
        db.messageQueries.activeDmContactIds()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::ActiveDmContactIdsFlow)
            .distinctUntilChanged()

    override fun observeLastMessagePerDmContact(): Flow<List<DmLastMessage>> =
        db.messageQueries.lastMessagePerDmContact()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::LastMessagePerDmContactFlow)
            .distinctUntilChanged()

    // Debounced after the first emission.
    override fun observeOrphanDmThreads(): Flow<List<OrphanDmThread>> =
        db.messageQueries.orphanDmThreads()
            .asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::OrphanDmThreadsFlow)
            .distinctUntilChanged()

    /**
     * Only the first row is used. When there is no row, or its contactId is empty, the flow emits
     * null.
     */
    override fun observeOrphanDmThread(contactId: String): Flow<OrphanDmThread?> =
        db.messageQueries.orphanDmThread(contactId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::OrphanDmThreadFlow)
            .distinctUntilChanged()

    /**
     * mapToOne expects the count query to return exactly one row; the Long count is narrowed to
     * Int.
     */
    override fun observeUnreadCount(): Flow<Int> =
        db.messageQueries.unreadCountExcludingMuted()
            .asFlow()
            .mapToOne(Dispatchers.Default)
            .map { it.toInt() }
            .distinctUntilChanged()

    /**
     * Debouncing sits ahead of mapToList, so it acts on change notifications and the query runs
     * only for the notifications that get through. hops is the decoded id array, and rows whose
     * path decodes to nothing are left out.
     */
    override fun observeMeshCorePathsForNetwork(
        networkId: String,
        limit: Int,
    ): Flow<List<chat.ramble.domain.model.TimestampedPath>> =
        db.messageQueries.meshCorePathsForNetwork(networkId, limit.toLong())
            .asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::MeshCorePathsForNetworkFlow)
            .distinctUntilChanged()

    /**
     * Same mapping as observeMeshCorePathsForNetwork, with rows selected by contact instead of
     * network.
     */
    override fun observeMeshCorePathsForContact(
        contactId: String,
        limit: Int,
    ): Flow<List<chat.ramble.domain.model.TimestampedPath>> =
        db.messageQueries.meshCorePathsForContact(contactId, limit.toLong())
            .asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::MeshCorePathsForContactFlow)
            .distinctUntilChanged()

    override fun observeUnreadDmCount(): Flow<Int> =
        db.messageQueries.unreadDmCount()
            .asFlow()
            .mapToOne(Dispatchers.Default)
            .map { it.toInt() }
            .distinctUntilChanged()

    /**
     * toMap keeps the last value when two rows share a key.
     */
    override fun observeUnreadCountByDmContact(): Flow<Map<String, Int>> =
        db.messageQueries.unreadCountByDmContact()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.mapNotNull { row -> row.dmContactId.let { it to row.cnt.toInt() } }.toMap()
            }
            .distinctUntilChanged()

    /**
     * An empty id set emits a single 0 and completes without touching the database, so it never
     * reacts to later writes.
     */
    override fun observeUnreadDmCountForNodes(nodeIds: Collection<String>): Flow<Int> =
        if (nodeIds.isEmpty()) flowOf(0)
        else db.messageQueries.unreadDmCountForNodes(nodeIds)
            .asFlow()
            .mapToOne(Dispatchers.Default)
            .map { it.toInt() }
            .distinctUntilChanged()

    /**
     * Same shape as observeUnreadCountByDmContact, keyed by channelId.
     */
    override fun observeUnreadCountByChannel(): Flow<Map<String, Int>> =
        db.messageQueries.unreadCountByChannel()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.mapNotNull { row -> row.channelId.let { it to row.cnt.toInt() } }.toMap()
            }
            .distinctUntilChanged()

    /**
     * replyToOwn is read as true for any nonzero value.
     */
    override fun observeUnreadInboundChannelRows(): Flow<List<chat.ramble.domain.model.UnreadChannelRow>> =
        db.messageQueries.unreadInboundChannelRows()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map { row ->
                    chat.ramble.domain.model.UnreadChannelRow(
                        channelId = row.channelId,
                        nodeId = row.nodeId,
                        body = row.body,
                        replyToOwn = row.replyToOwn != 0L,
                    )
                }
            }
            .distinctUntilChanged()

    /**
     * One preview per channel id; rows with a null channelId are dropped, and a later row for the
     * same channel replaces an earlier one in the map.
     */
    override fun observeLastMessagePreviewByChannel(): Flow<Map<String, chat.ramble.domain.model.ChannelLastMessage>> =
        db.messageQueries.lastMessagePreviewByChannel()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::LastMessagePreviewByChannelFlow)
            .distinctUntilChanged()

    /**
     * executeAsOneOrNull returns null for no row and throws if the query yields more than one. A
     * row that toMessageOrNull rejects also comes back as null.
     */
    override suspend fun getById(messageId: String): Message? =
        db.messageQueries.selectById(messageId).executeAsOneOrNull()?.toMessageOrNull()

    /**
     * Looks in one channel for a row matching the given id suffix; the same one-row rule as
     * getById applies.
     */
    override suspend fun findTwinInConversation(channelId: String, idSuffix: String): Message? =
        db.messageQueries.selectTwinInConversation(channelId, idSuffix)
            .executeAsOneOrNull()
            ?.toMessageOrNull()

    /**
     * Unlike observeForChannel, this list is not reversed, so it keeps the query's row order.
     */
    override suspend fun recentForChannel(channelId: String, limit: Int): List<Message> =
        db.messageQueries.selectRecentForChannel(channelId, limit.toLong()).executeAsList()
            .mapNotNull { it.toMessageOrNull() }

    /**
     * Same as recentForChannel for a DM thread, also without reversing.
     */
    override suspend fun recentForDm(contactId: String, limit: Int): List<Message> =
        db.messageQueries.selectRecentForDm(contactId, limit.toLong()).executeAsList()
            .mapNotNull { it.toMessageOrNull() }

    /**
     * Arguments follow the query's parameter order: the new value first and the message id last.
     */
    override suspend fun updateFromContactId(messageId: String, fromContactId: String) {
        db.messageQueries.updateFromContactId(fromContactId, messageId)
    }

    /**
     * Plain insert with no trim, so the conversation can grow past the 200-row cap until a trim
     * runs.
     */
    override suspend fun insert(message: Message) = insertOne(message)

    override suspend fun insertAndTrimChannel(message: Message, channelId: String) {
        // Insert and trim in one transaction.
        db.messageQueries.transaction {
            // insertOne's heard-on-channel write and the row insert join this transaction, so the
            // trim never runs against a half-written insert.
            insertOne(message)
            // Keeps the channel at 200 rows; the same constant is used in trimChannelToLimit.
            db.messageQueries.trimToLimit(channelId, 200L)
        }
    }

    override suspend fun insertAndTrimDm(message: Message, contactId: String) {
        db.messageQueries.transaction {
            // Same pattern as insertAndTrimChannel, trimming the DM thread to 200 rows inside the
            // same transaction.
            insertOne(message)
            db.messageQueries.trimDmToLimit(contactId, 200L)
        }
    }

    /**
     * Opens no transaction of its own. Called through insert, the heard mark and the row insert
     * are separate writes; called from the insertAndTrim methods, they share the caller's
     * transaction.
     */
    private fun insertOne(message: Message) {
        // Record the sender as heard on the channel; only incoming messages count.
        if (!message.isOutgoing) {
            markHeardOnChannel(
                db = db,
                channelKey = message.channelId,
                contactId = message.fromContactId,
                atMs = message.timestampMs,
            )
        }
        // Booleans are stored as 1L or 0L and lists as JSON strings. repeatCount comes from
        // relays.size, not pathNodeIds: three relays store 3. sendState is stored by enum name,
        // which updateSendState later reads back with valueOf.
        db.messageQueries.insert(
            id = message.id,
            channelId = message.channelId,
            dmContactId = message.dmContactId,
            nodeId = message.nodeId,
            fromContactId = message.fromContactId,
            isOutgoing = if (message.isOutgoing) 1L else 0L,
            body = message.body,
            replyToId = message.replyToId,
            reactionsJson = Json.encodeToString(ListSerializer(ReactionJson.serializer()), message.reactions.map { it.toSerializable() }),
            timestampMs = message.timestampMs,
            hops = message.hops?.toLong(),
            rssi = message.rssi?.toLong(),
            snr = message.snr?.toDouble(),
            relayNodeId = message.relayNodeId,
            pathNodeIdsJson = Json.encodeToString(ListSerializer(String.serializer()), message.pathNodeIds),
            repeatCount = message.relays.size.toLong(),
            repeaterIdsJson = Json.encodeToString(ListSerializer(RelayInfo.serializer()), message.relays),
            isRead = if (message.isRead) 1L else 0L,
            sendState = message.sendState.name,
            lastRepeatTimestampMs = message.lastRepeatTimestampMs,
            nodeTimestampMs = message.nodeTimestampMs,
            ackedAtMs = message.ackedAtMs,
            sendError = message.sendError,
            hopStart = message.hopStart?.toLong(),
            viaMqtt = if (message.viaMqtt) 1L else 0L,
            xeddsaSigned = if (message.xeddsaSigned) 1L else 0L,
            meshcoreScope = message.meshcoreScope,
            toHexId = message.toHexId,
            replyReaction = message.replyReaction,
            pathReceptionsJson = Json.encodeToString(ListSerializer(PathReception.serializer()), message.pathReceptions),
            txAttempts = message.txAttempts?.toLong(),
        )
    }

    override suspend fun markRead(messageId: String) {
        db.messageQueries.markRead(messageId)
    }

    /**
     * An empty collection returns before any query runs.
     */
    override suspend fun markReadBatch(messageIds: Collection<String>) {
        if (messageIds.isEmpty()) return
        db.messageQueries.markReadBatch(messageIds)
    }

    override suspend fun markChannelRead(channelId: String) {
        // Skip the UPDATE when nothing in the channel is unread.
        if (db.messageQueries.countUnreadForChannel(channelId).executeAsOne() == 0L) return
        db.messageQueries.markReadForChannel(channelId)
    }

    override suspend fun markDmRead(contactId: String) {
        db.messageQueries.markReadForDm(contactId)
    }

    override suspend fun markReadFromContact(contactId: String) {
        db.messageQueries.markReadFromContact(contactId)
    }

    /**
     * channelId wins when both ids are given, and nothing is changed when both are null.
     */
    override suspend fun markLatestUnread(channelId: String?, dmContactId: String?) {
        when {
            channelId != null -> db.messageQueries.markLatestInboundUnreadForChannel(channelId)
            dmContactId != null -> db.messageQueries.markLatestInboundUnreadForDm(dmContactId)
        }
    }

    /**
     * Parameter order is reply id, body, then the message id.
     */
    override suspend fun updateReplyAndBody(messageId: String, replyToId: String?, body: String?) {
        db.messageQueries.updateReplyAndBody(replyToId, body, messageId)
    }

    override suspend fun addReaction(reaction: Reaction) {
        // Read-modify-write in one transaction.
        //
        // Two lookup paths:
        //   1. Direct: reaction.messageId matches the row's id.
        //   2. Fallback: if the direct lookup misses and the id has the shape
        //      `"<nodeId>:ref:<timestampSec>"`, look up by node id and
        //      timestamp in seconds.
        db.transaction {
            var entity = db.messageQueries.selectById(reaction.messageId).executeAsOneOrNull()
            if (entity == null) {
                // Example of the fallback shape: "n1:ref:42" splits into ["n1","ref","42"], giving
                // nodeId "n1" and targetSec 42.
                val parts = reaction.messageId.split(":")
                // The marker must be the second-to-last part. Requiring at least three parts
                // guarantees a non-empty node part before it.
                val isRefHint = parts.size >= 3 && parts[parts.size - 2] == "ref"
                if (!isRefHint) return@transaction
                // Everything before the last two parts is joined back, so node ids that contain
                // colons survive: "a:b:ref:42" gives "a:b".
                val nodeId = parts.dropLast(2).joinToString(":")
                // A non-numeric last part ends the transaction without writing anything.
                val targetSec = parts.last().toLongOrNull() ?: return@transaction
                entity = db.messageQueries.selectByNodeAndTimestampSec(
                    nodeId = nodeId,
                    tsSec = targetSec,
                ).executeAsOneOrNull()
                if (entity == null) return@transaction
            }
            // Stored reactions that cannot be decoded are treated as empty, so the write below
            // replaces them with just the new reaction.
            val existing = try {
                Json.decodeFromString(ListSerializer(ReactionJson.serializer()), entity.reactionsJson)
            } catch (_: Exception) {
                emptyList()
            }
            // Keeps at most one reaction per sender and emoji. Re-adding the same pair removes the
            // old entry and appends the new one at the end.
            val deduped = existing.filterNot {
                it.fromContactId == reaction.fromContactId && it.emoji == reaction.emoji
            }
            val updated = deduped + reaction.toSerializable()
            // Writes to entity.id, the row actually found. In the fallback path this differs from
            // reaction.messageId.
            db.messageQueries.updateReactions(
                reactionsJson = Json.encodeToString(ListSerializer(ReactionJson.serializer()), updated),
                id = entity.id,
            )
        }
    }

    override suspend fun updateSendState(
        messageId: String,
        sendState: SendState,
        relays: List<RelayInfo>,
        lastRepeatTimestampMs: Long?,
        ackedAtMs: Long?,
        sendError: String?,
    ) {
        db.transaction {
            // The row is read before the write so the previous send state is still available for
            // classification.
            val before = db.messageQueries.selectById(messageId).executeAsOneOrNull()
            // The new state is written even for inbound rows. Only the tallying below depends on
            // the row being outgoing.
            writeSendState(messageId, sendState, relays, lastRepeatTimestampMs, ackedAtMs, sendError)
            // Missing rows and inbound rows stop here, so only outgoing messages feed the delivery
            // counters.
            if (before == null || before.isOutgoing == 0L) return@transaction
            val previousState = try {
                // A null stored state is read as "NONE", and any name that no longer matches a
                // constant also falls back to NONE.
                SendState.valueOf(before.sendState ?: "NONE")
            } catch (e: Exception) {
                SendState.NONE
            }
            // A null outcome means this transition is not tallied as a delivery outcome.
            val outcome = DeliveryOutcomes.classify(previousState, sendState, relays)
            val dmSent = before.dmContactId != null
            // Counts an ack only on the transition into DELIVERED. A second DELIVERED update on an
            // already delivered DM gives false, so it is not counted twice.
            val dmAcked = dmSent &&
                sendState == SendState.DELIVERED &&
                previousState != SendState.DELIVERED
            // Count the outcome and the DM sent/acked tallies for the node.
            if (outcome != null || dmAcked) {
                // dmSent is counted only together with a classified outcome. An ack with no
                // outcome therefore bumps dmAcked alone.
                countOutcome(
                    nodeId = before.nodeId,
                    outcome = outcome,
                    dmSent = dmSent && outcome != null,
                    dmAcked = dmAcked,
                )
            }
        }
    }

    /** Tally one classified outcome into the (node, current hour) counters. */
    private fun countOutcome(nodeId: String, outcome: DeliveryOutcome?, dmSent: Boolean, dmAcked: Boolean) {
        // Runs inside updateSendState's transaction, so the counters change only if the send-state
        // write commits.
        val nowMs = currentTimeMs()
        // Floors the time to the hour boundary: nowMs 7,250,000 gives hourStart 7,200,000.
        val hourStart = (nowMs / 3_600_000L) * 3_600_000L
        // The bucket row for this node and hour has to exist before the add query increments it.
        db.deliveryOutcomeHourlyQueries.ensureForNode(hourStart, nodeId)
        // Each delta is 0 or 1, so one call moves each counter by at most one.
        db.deliveryOutcomeHourlyQueries.addForNode(
            firstTry = if (outcome == DeliveryOutcome.FIRST_TRY) 1L else 0L,
            retried = if (outcome == DeliveryOutcome.RETRIED) 1L else 0L,
            unknownTries = if (outcome == DeliveryOutcome.UNKNOWN_TRIES) 1L else 0L,
            failed = if (outcome == DeliveryOutcome.FAILED) 1L else 0L,
            dmSent = if (dmSent) 1L else 0L,
            dmAcked = if (dmAcked) 1L else 0L,
            bucketStartMs = hourStart,
            nodeId = nodeId,
        )
        // Keep the last 25 hours.
        db.deliveryOutcomeHourlyQueries.trimByAge(nowMs - 25L * 3_600_000L)
    }

    /**
     * Replaces the whole relay list rather than merging, and recomputes repeatCount from its
     * size, as insertOne does.
     */
    private fun writeSendState(
        messageId: String,
        sendState: SendState,
        relays: List<RelayInfo>,
        lastRepeatTimestampMs: Long?,
        ackedAtMs: Long?,
        sendError: String?,
    ) {
        db.messageQueries.updateSendState(
            sendState = sendState.name,
            repeatCount = relays.size.toLong(),
            repeaterIdsJson = Json.encodeToString(ListSerializer(RelayInfo.serializer()), relays),
            lastRepeatTimestampMs = lastRepeatTimestampMs,
            ackedAtMs = ackedAtMs,
            sendError = sendError,
            id = messageId,
        )
    }

    /**
     * Stores the value in the toHexId column; message id last.
     */
    override suspend fun updateDestination(messageId: String, toHexId: String) {
        db.messageQueries.updateToHexId(toHexId, messageId)
    }

    override suspend fun updateTxAttempts(messageId: String, attempts: Int) {
        db.messageQueries.updateTxAttempts(attempts.toLong(), messageId)
    }

    override suspend fun updateMeshcoreScope(messageId: String, meshcoreScope: String?) {
        db.messageQueries.updateMeshcoreScope(meshcoreScope, messageId)
    }

    /**
     * Arguments are positional: relay JSON, relay count as repeatCount, then the message id. This
     * keeps the count in step with the list.
     */
    override suspend fun updateInboundRelays(messageId: String, relays: List<RelayInfo>) {
        db.messageQueries.updateRelays(
            Json.encodeToString(ListSerializer(RelayInfo.serializer()), relays),
            relays.size.toLong(),
            messageId,
        )
    }

    override suspend fun addPathReception(
        messageId: String,
        reception: chat.ramble.domain.model.PathReception,
    ) {
        // Store only inbound paths that differ from the primary path and from
        // every reception already stored.
        if (reception.pathNodeIds.isEmpty()) return
        // getById runs outside any transaction, and an unknown id is a silent no-op.
        val existing = getById(messageId) ?: return
        // Receptions are recorded only on inbound messages.
        if (existing.isOutgoing) return
        // A reception equal to the primary path adds nothing, so it is skipped.
        if (samePath(existing.pathNodeIds, reception.pathNodeIds)) return
        if (existing.pathReceptions.any { samePath(it.pathNodeIds, reception.pathNodeIds) }) return
        // The new reception is appended after those already stored, so their order is arrival
        // order.
        db.messageQueries.updatePathReceptions(
            Json.encodeToString(ListSerializer(chat.ramble.domain.model.PathReception.serializer()), existing.pathReceptions + reception),
            messageId,
        )
    }

    /**
     * Overwrites the whole list. Unlike addPathReception, it does not dedupe, check direction or
     * reject empty paths.
     */
    override suspend fun replacePathReceptions(
        messageId: String,
        receptions: List<chat.ramble.domain.model.PathReception>,
    ) {
        db.messageQueries.updatePathReceptions(
            Json.encodeToString(ListSerializer(chat.ramble.domain.model.PathReception.serializer()), receptions),
            messageId,
        )
    }

    /**
     * Rewrites only the primary path JSON. Existing path receptions are left as they are, even if
     * one now equals the new path.
     */
    override suspend fun updatePath(messageId: String, path: List<String>) {
        db.messageQueries.updatePath(
            Json.encodeToString(ListSerializer(String.serializer()), path),
            messageId,
        )
    }

    /**
     * Parameter order is error text, then node id.
     */
    override suspend fun failSendingForNode(nodeId: String, error: String) {
        db.messageQueries.failSendingForNode(error, nodeId)
    }

    /**
     * kind is stored by enum name, which observeDeliveryEventsForDm reads back with valueOf.
     */
    override suspend fun addDeliveryEvent(event: chat.ramble.domain.message.DeliveryEvent) {
        db.deliveryEventQueries.insert(
            id = event.id,
            messageId = event.messageId,
            kind = event.kind.name,
            timestampMs = event.timestampMs,
            fromContactId = event.fromContactId,
            errorCode = event.errorCode?.toLong(),
        )
    }

    override fun observeDeliveryEventsForDm(
        contactId: String,
        limit: Int,
    ): Flow<List<chat.ramble.domain.message.DeliveryEvent>> =
        db.deliveryEventQueries
            .selectForDm(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::DeliveryEventsForDmFlow)
            .distinctUntilChanged()

    override suspend fun markSigned(messageId: String) {
        db.messageQueries.markSigned(messageId)
    }

    /**
     * Uses the same 200-row cap as insertAndTrimChannel.
     */
    override suspend fun trimChannelToLimit(channelId: String) {
        db.messageQueries.trimToLimit(channelId, 200L)
    }

    /**
     * Uses the same 200-row cap as insertAndTrimDm.
     */
    override suspend fun trimDmToLimit(contactId: String) {
        db.messageQueries.trimDmToLimit(contactId, 200L)
    }

    override suspend fun deleteForChannel(channelId: String) {
        db.messageQueries.deleteByChannel(channelId)
    }

    override suspend fun deleteForNode(nodeId: String) {
        db.messageQueries.deleteByNode(nodeId)
    }

    override suspend fun deleteForDmContact(contactId: String) {
        db.messageQueries.deleteByDmContact(contactId)
    }

    override suspend fun deleteForContact(contactId: String) {
        db.messageQueries.deleteByContact(contactId)
    }

    override suspend fun deleteById(messageId: String) {
        db.messageQueries.deleteById(messageId)
    }

    override suspend fun replaceContactReferences(
        nodeId: String,
        oldContactId: String,
        newContactId: String,
    ) {
        // Identical ids return before the transaction opens, since there is nothing to rewrite.
        if (oldContactId == newContactId) return
        db.messageQueries.transaction {
            // Re-points the sender column on that node's rows from the old contact to the new one.
            // Reactions are rewritten separately below.
            db.messageQueries.updateFromContactIdForNode(newContactId, nodeId, oldContactId)
            // Fetches the node's rows with their reaction JSON so each reaction's sender can be
            // rewritten in the same transaction.
            val rows = db.messageQueries.selectWithReactionsForNode(nodeId).executeAsList()
            for (row in rows) {
                val current = try {
                    Json.decodeFromString(ListSerializer(ReactionJson.serializer()), row.reactionsJson)
                } catch (_: Exception) {
                    // A row whose reactions cannot be decoded is left untouched and the loop moves
                    // on.
                    continue
                }
                // Tracks whether any reaction matched, so rows with no matching sender are not
                // written back.
                var changed = false
                val rewritten = current.map { reaction ->
                    if (reaction.fromContactId == oldContactId) {
                        changed = true
                        // Example: [{from "old", "👍"}, {from "x", "❤"}] becomes [{from "new",
                        // "👍"}, {from "x", "❤"}], and the row is written because one entry
                        // changed.
                        reaction.copy(fromContactId = newContactId)
                    } else reaction
                }
                if (changed) {
                    db.messageQueries.updateReactions(
                        Json.encodeToString(ListSerializer(ReactionJson.serializer()), rewritten),
                        row.id,
                    )
                }
            }
        }
    }

    /**
     * Rows with a null channelId or null lastMs are skipped. The result maps each channel to the
     * value of lastMs.
     */
    override suspend fun lastChannelPostsFromContact(contactId: String): Map<String, Long> =
        db.messageQueries.lastChannelPostsFromContact(contactId)
            .executeAsList()
            .mapNotNull { row ->
                val channelId = row.channelId ?: return@mapNotNull null
                val lastMs = row.lastMs ?: return@mapNotNull null
                channelId to lastMs
            }
            .toMap()

    /**
     * Not reversed, unlike observeForChannel, so the list keeps the query's row order.
     */
    override fun observeRecentFromContact(contactId: String, limit: Int): Flow<List<Message>> =
        db.messageQueries.selectRecentFromContact(contactId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toMessageOrNull() } }
            .distinctUntilChanged()

    /**
     * Keeps the query's row order like observeRecentFromContact.
     */
    override fun observeRecentForNode(nodeId: String, limit: Int): Flow<List<Message>> =
        db.messageQueries.selectRecentForNode(nodeId, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toMessageOrNull() } }
            .distinctUntilChanged()

    /**
     * Reversed from the query's order, like the channel and DM flows.
     */
    override fun observeReplies(messageId: String): Flow<List<Message>> =
        db.messageQueries.selectReplies(messageId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toMessageOrNull() }.reversed() }
            .distinctUntilChanged()

    /**
     * Returns null both when no row comes back and when the row's MAX column is null.
     */
    override suspend fun getLatestTimestampForNode(nodeId: String): Long? =
        db.messageQueries.latestTimestampForNode(nodeId)
            .executeAsOneOrNull()
            ?.MAX
}

/*
 * Converts stored message rows into domain `Message` values, turns reactions into their stored
 * JSON form, and maps orphan DM thread rows. Each JSON column goes through a small decoder that
 * returns early on an empty array and turns any decoding failure into an empty list, so one bad
 * column clears only that field. Send states are stored as enum names and read back with a
 * fallback to `SendState.NONE`. The outer catch in `toMessageOrNull` handles failures that escape
 * these per-field fallbacks.
 */
/**
 * `NONE` is written as a null `sendState` rather than its name; `decodeReactions` maps null back
 * to `NONE`, so the two round-trip.
 */
fun Reaction.toSerializable() = ReactionJson(
    messageId = messageId,
    fromContactId = fromContactId,
    emoji = emoji,
    timestampMs = timestampMs,
    sendState = sendState.takeUnless { it == SendState.NONE }?.name,
)

/**
 * Convert a row from the message table into a domain [Message]. Returns
 * null if any column can't be converted, so a corrupted row doesn't
 * crash the chat list.
 *
 * The send state is stored as [SendState.name]; on a name we don't
 * recognise we fall back to [SendState.NONE].
 */
internal fun MessageEntity.toMessageOrNull(): Message? = try {
    // Boolean columns are Long flags where any non-zero value reads as true, so 2L gives true and
    // only 0L gives false.
    Message(
        id = id,
        channelId = channelId,
        dmContactId = dmContactId,
        nodeId = nodeId,
        fromContactId = fromContactId,
        isOutgoing = isOutgoing != 0L,
        body = body,
        replyToId = replyToId,
        reactions = decodeReactions(reactionsJson),
        timestampMs = timestampMs,
        nodeTimestampMs = nodeTimestampMs,
        hops = hops?.toInt(),
        hopStart = hopStart?.toInt(),
        rssi = rssi?.toInt(),
        snr = snr?.toFloat(),
        relayNodeId = relayNodeId,
        pathNodeIds = decodeStringList(pathNodeIdsJson),
        relays = decodeRelays(repeaterIdsJson),
        viaMqtt = viaMqtt != 0L,
        isRead = isRead != 0L,
        sendState = try {
            // `valueOf` throws on an unrecognised name, and catching it here keeps the rest of the
            // message instead of losing the whole row to the outer catch.
            SendState.valueOf(sendState)
        } catch (e: Exception) {
            SendState.NONE
        },
        lastRepeatTimestampMs = lastRepeatTimestampMs,
        ackedAtMs = ackedAtMs,
        sendError = sendError,
        xeddsaSigned = xeddsaSigned != 0L,
        meshcoreScope = meshcoreScope,
        toHexId = toHexId,
        replyReaction = replyReaction,
        txAttempts = txAttempts?.toInt(),
        pathReceptions = decodePathReceptions(pathReceptionsJson),
    )
} catch (e: Exception) {
    // Null means this row could not be converted; the per-field fallbacks above never reach this
    // branch.
    null
}

/**
 * Map an orphan DM thread row, or null when [contactId] is null or
 * empty. Unknown protocol strings map to a null protocol.
 */
internal fun orphanDmThreadOrNull(
    contactId: String?,
    protocol: String?,
    toHexId: String?,
    firstMessageMs: Long?,
    lastMessageMs: Long?,
): OrphanDmThread? {
    // An empty contact id is treated the same as a missing one, so no thread is ever built with an
    // empty id.
    if (contactId.isNullOrEmpty()) return null
    return OrphanDmThread(
        contactId = contactId,
        protocol = protocol?.let { NodeProtocol.entries.firstOrNull { p -> p.name == it } },
        toHexId = toHexId?.takeIf { it.isNotEmpty() },
        firstMessageMs = firstMessageMs ?: 0L,
        lastMessageMs = lastMessageMs ?: 0L,
    )
}

/**
 * Whitespace-tolerant check for an empty JSON array (`[]`, `[ ]`, `[\n]`).
 * An empty string also counts as empty.
 */
private fun isEmptyJsonArray(json: String): Boolean {
    // Skips leading whitespace, requires `[`, skips more whitespace, then requires `]`. For
    // example, " [ \n]" is empty, while "[1]" is not because the first non-space character after
    // `[` is `1`. Nothing after the `]` is checked.
    if (json.isEmpty()) return true
    var i = 0
    while (i < json.length && json[i].isWhitespace()) i++
    if (i >= json.length || json[i] != '[') return false
    i++
    while (i < json.length && json[i].isWhitespace()) i++
    return i < json.length && json[i] == ']'
}

private fun decodeReactions(json: String): List<Reaction> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // With the default `Json` configuration, an unexpected key or a missing required field
        // throws. The catch then returns an empty list, so one malformed entry drops every
        // reaction on the message.
        Json.decodeFromString(ListSerializer(ReactionJson.serializer()), json)
            .map {
                Reaction(
                    messageId = it.messageId,
                    fromContactId = it.fromContactId,
                    emoji = it.emoji,
                    timestampMs = it.timestampMs,
                    sendState = try {
                        // A null stored state means `NONE`, matching how `toSerializable` writes
                        // it.
                        SendState.valueOf(it.sendState ?: SendState.NONE.name)
                    } catch (e: Exception) {
                        SendState.NONE
                    },
                )
            }
    } catch (e: Exception) {
        emptyList()
    }
}

internal fun decodeStringList(json: String): List<String> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // Every element must be a JSON string; a single non-string element makes the whole list
        // come back empty.
        Json.decodeFromString(ListSerializer(kotlinx.serialization.serializer<String>()), json)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun decodePathReceptions(json: String): List<PathReception> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // Same pattern as the other decoders: a blank or empty array short-circuits, and any parse
        // failure gives an empty list.
        Json.decodeFromString(ListSerializer(PathReception.serializer()), json)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun decodeRelays(json: String): List<RelayInfo> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        Json.decodeFromString(ListSerializer(RelayInfo.serializer()), json)
    } catch (e: Exception) {
        emptyList()
    }
}
