package chat.ramble.persistence

import chat.ramble.db.NetworkChannelEntity
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NetworkChannel
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Maps a network channel row to the domain model. An out-of-range
 * notification level falls back to [ChannelNotificationLevel.ALL].
 */
internal fun NetworkChannelEntity.toNetworkChannel(): NetworkChannel = NetworkChannel(
    id = id,
    networkId = networkId,
    channelId = channelId,
    notificationLevel = ChannelNotificationLevel.entries
        .getOrNull(notificationLevel.toInt()) ?: ChannelNotificationLevel.ALL,
    createdMs = createdMs,
    meshtasticHopLimit = meshtasticHopLimit?.toInt(),
    meshcoreRegion = meshcoreRegion,
    mode = ChannelMode.fromCode(isTelemetryChannel),
    aprsPath = aprsPath,
)

/*
 * Stores per-network channel settings in a SQLDelight database and serves them as one-shot reads
 * and as flows. Each observe method turns a query into a flow that re-runs when its tables change,
 * maps rows on Dispatchers.Default, converts them with toNetworkChannel, and skips results equal
 * to the last one. Writes call the generated queries directly, keyed by the id that findOrCreate
 * derives.
 */
class SqlDelightNetworkChannelRepository(
    private val db: RambleDatabase,
) : NetworkChannelRepository {

    override fun observeAll(): Flow<List<NetworkChannel>> =
        db.networkChannelQueries
            .selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.map { entity -> entity.toNetworkChannel() } }
            .distinctUntilChanged()

    override fun observeForNetwork(networkId: String): Flow<List<NetworkChannel>> =
        db.networkChannelQueries
            .selectByNetwork(networkId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.map { entity -> entity.toNetworkChannel() } }
            .distinctUntilChanged()

    /**
     * Emits null while no row has this id, and emits again once one is inserted.
     */
    override fun observeById(id: String): Flow<NetworkChannel?> =
        db.networkChannelQueries
            .selectById(id)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { it?.let { it.toNetworkChannel() } }
            .distinctUntilChanged()

    /**
     * Unlike the observe methods, this runs the query on the caller's own dispatcher.
     */
    override suspend fun getAll(): List<NetworkChannel> =
        db.networkChannelQueries.selectAll().executeAsList().map { it.toNetworkChannel() }

    override suspend fun getById(id: String): NetworkChannel? =
        db.networkChannelQueries.selectById(id).executeAsOneOrNull()?.let { it.toNetworkChannel() }

    override suspend fun findOrCreate(networkId: String, channelId: String): String {
        // The same network and channel pair always gives the same id, and insertOrIgnore keeps an
        // existing row's settings. A second call only returns the id.
        val id = NetworkChannel.idFor(networkId, channelId)
        db.networkChannelQueries.insertOrIgnore(
            id,
            networkId,
            channelId,
            ChannelNotificationLevel.ALL.ordinal.toLong(),
            0L,
            currentTimeMs(),
        )
        return id
    }

    override suspend fun setNotificationLevel(id: String, level: ChannelNotificationLevel) {
        // The level is stored as its enum ordinal, so reordering ChannelNotificationLevel would
        // change what stored rows mean. The second value is 1 only for MUTE and 0 for every other
        // level.
        db.networkChannelQueries.setNotificationLevel(
            level.ordinal.toLong(),
            if (level == ChannelNotificationLevel.MUTE) 1L else 0L,
            id,
        )
    }

    override suspend fun setMeshtasticHopLimit(id: String, hopLimit: Int?) {
        // A null hop limit is written as SQL NULL.
        db.networkChannelQueries.setMeshtasticHopLimit(hopLimit?.toLong(), id)
    }

    override suspend fun setMeshcoreRegion(id: String, region: String?) {
        db.networkChannelQueries.setMeshcoreRegion(region, id)
    }

    override suspend fun setAprsPath(id: String, path: String?) {
        db.networkChannelQueries.setAprsPath(path, id)
    }

    override suspend fun setMode(id: String, mode: ChannelMode) {
        // The mode's code goes into the telemetry column through setTelemetryChannel.
        db.networkChannelQueries.setTelemetryChannel(mode.code.toLong(), id)
    }

    /**
     * toSet removes duplicate contact ids, so a new row for an already-heard contact emits nothing
     * new.
     */
    override fun observeHeardContactIds(id: String): Flow<Set<String>> =
        db.channelNodeSeenQueries
            .selectContactIdsForChannel(id)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.toSet() }
            .distinctUntilChanged()

    override fun observeTelemetryChannelIds(): Flow<Set<String>> =
        db.networkChannelQueries.selectTelemetryChannelIds()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.toSet() }
            .distinctUntilChanged()

    override suspend fun delete(id: String) {
        db.networkChannelQueries.deleteById(id)
    }
}
