/*
 * Stores channels in a SQLDelight database and turns each row into a domain Channel through the
 * toChannel extension at the end. The observe methods wrap queries as Flows that run again on
 * Dispatchers.Default whenever the query is notified of a change, while the suspend getters run
 * their query once. findOrCreate is serialized by a Mutex so that callers passing the same
 * protocol, name and psk share one row. repointNetworkConversation and mergeInto move assignments,
 * network-channel rows and per-network keys from one channel to another inside a single
 * transaction.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.ChannelEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SqlDelightChannelRepository(private val db: RambleDatabase) : ChannelRepository {

    /**
     * Emits the whole mapped list again after every change notification, not just the changed
     * rows.
     */
    override fun observeAll(): Flow<List<Channel>> =
        db.channelQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toChannel() } }

    /**
     * Emits null while no row has this id, and again if the row is later deleted.
     */
    override fun observeById(channelId: String): Flow<Channel?> =
        db.channelQueries.selectById(channelId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { it?.toChannel() }

    /**
     * Verrou coroutine ([Mutex]) autour de [findOrCreate] : sérialise la
     * recherche et l'insertion entre coroutines, quel que soit le thread.
     */
    private val findOrCreateMutex = Mutex()

    /**
     * The lookup and the insert run under one lock, so two coroutines cannot both miss the row and
     * insert twice; the lock only covers callers of this instance. A match is returned as stored;
     * otherwise a new channel gets a fresh uuid and the current time.
     */
    override suspend fun findOrCreate(protocol: NodeProtocol, name: String, psk: ByteArray?): Channel {
        findOrCreateMutex.withLock {
            val existing = db.channelQueries.selectByIdentity(protocol.name, name, psk).executeAsOneOrNull()
            if (existing != null) return existing.toChannel()
            val channel = Channel(id = generateUuid(), protocol = protocol, name = name, psk = psk, createdMs = currentTimeMs())
            db.channelQueries.insert(channel.id, channel.protocol.name, channel.name, channel.psk, channel.createdMs)
            return channel
        }
    }

    override suspend fun getAll(): List<Channel> =
        db.channelQueries.selectAll().executeAsList().map { it.toChannel() }

    override suspend fun getById(channelId: String): Channel? =
        db.channelQueries.selectById(channelId).executeAsOneOrNull()?.toChannel()

    /**
     * The protocol is passed by its enum name, the same form findOrCreate stores.
     */
    override suspend fun findUnnamedInNetwork(
        networkId: String,
        protocol: NodeProtocol,
        psk: ByteArray,
    ): List<Channel> =
        db.channelQueries.selectUnnamedInNetwork(protocol.name, psk, networkId)
            .executeAsList()
            .map { it.toChannel() }

    override fun observeByProtocol(protocol: NodeProtocol): Flow<List<Channel>> =
        db.channelQueries.selectByProtocol(protocol.name)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toChannel() } }

    override suspend fun repointNetworkConversation(
        networkId: String,
        fromChannelId: String,
        toChannelId: String,
    ): String {
        // The key is built from the destination channel, so with network N and channels A to B the
        // caller gets networkChannelKey(N, B) even when nothing moves.
        val key = ConversationKeys.networkChannelKey(networkId, toChannelId)
        if (fromChannelId == toChannelId) return key
        // Rows are copied to the destination and folded into it before the source rows are
        // deleted, and only then are the message, activity and environment keys rewritten; the
        // transaction keeps a failure from leaving a half-moved network.
        db.transaction {
            db.channelAssignmentQueries.reassignChannelForNetwork(toChannelId, fromChannelId, networkId)
            db.networkChannelQueries.copyForNetworkRepoint(networkId, toChannelId, fromChannelId)
            db.networkChannelQueries.foldForNetworkRepoint(fromChannelId, networkId, toChannelId)
            db.networkChannelQueries.deleteForNetworkRepoint(networkId, fromChannelId)
            db.networkChannelQueries.reassignMessageKeysForNetworkRepoint(networkId, toChannelId, fromChannelId)
            db.networkChannelQueries.reassignActivityKeysForNetworkRepoint(networkId, toChannelId, fromChannelId)
            db.networkChannelQueries.reassignEnvironmentKeysForNetworkRepoint(networkId, toChannelId, fromChannelId)
        }
        return key
    }

    override suspend fun mergeInto(fromChannelId: String, toChannelId: String) {
        if (fromChannelId == toChannelId) return
        // Same sequence as the network repoint but across every network, and the source channel
        // row itself goes last once nothing points at it.
        db.transaction {
            db.channelAssignmentQueries.reassignChannel(toChannelId, fromChannelId)
            // Remap + fold des channels de network du legacy vers la destination.
            db.networkChannelQueries.copyForChannelMerge(toChannelId, fromChannelId)
            db.networkChannelQueries.foldForChannelMerge(fromChannelId, toChannelId)
            db.networkChannelQueries.deleteByChannel(fromChannelId)
            // Clés per-network repointées du legacy vers la destination.
            db.networkChannelQueries.reassignMessageKeysForChannelMerge(fromChannelId, toChannelId)
            db.networkChannelQueries.reassignActivityKeysForChannelMerge(fromChannelId, toChannelId)
            db.networkChannelQueries.reassignEnvironmentKeysForChannelMerge(fromChannelId, toChannelId)
            db.channelQueries.deleteById(fromChannelId)
        }
    }

    override suspend fun deleteOrphans() {
        db.channelQueries.deleteOrphans()
    }
}

/**
 * NodeProtocol.valueOf throws IllegalArgumentException if a stored protocol string matches no
 * constant name.
 */
private fun ChannelEntity.toChannel() =
    Channel(id = id, protocol = NodeProtocol.valueOf(protocol), name = name, psk = psk, createdMs = createdMs)
