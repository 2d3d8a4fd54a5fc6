/*
 * Implements NodeRepository over a SQLDelight database. Reads map node rows through toNodeOrNull,
 * which is given a map of every decodable network keyed by id. Writes go straight to generated
 * node queries, with booleans stored as 1L or 0L and Int arguments widened to Long. Connection
 * state and connection params are stored as JSON strings. delete pairs node removal with orphan
 * sweeping inside one transaction.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.NodeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import chat.ramble.db.NodeEntity
import chat.ramble.db.NodeQueries
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.model.NodeProtocol

/**
 * [NodeRepository] backed by a SQLDelight [RambleDatabase].
 *
 * Every read joins through the `networks` table to fill `Node.network`.
 */
class SqlDelightNodeRepository(
    private val db: RambleDatabase,
) : NodeRepository {

    /**
     * The flow re-emits whenever the node query is notified of a change, and rows are fetched on
     * Dispatchers.Default. joinNetwork is evaluated inside the per-row lambda, so the networks
     * table is read once per node row on every emission.
     */
    override fun observeAll(): Flow<List<Node>> =
        db.nodeQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.mapNotNull { it.toNodeOrNull(joinNetwork()) }
            }

    /**
     * This is the same mapping as observeAll, done as a one-shot read. Rows that toNodeOrNull
     * rejects are dropped, so the list can be shorter than the table.
     */
    override suspend fun getAll(): List<Node> {
        return db.nodeQueries.selectAll().executeAsList()
            .mapNotNull { it.toNodeOrNull(joinNetwork()) }
    }

    /**
     * Returns null both when no row has this id and when the row fails to map.
     */
    override suspend fun getById(nodeId: String): Node? {
        return db.nodeQueries.selectById(nodeId).executeAsOneOrNull()
            ?.toNodeOrNull(joinNetwork())
    }

    /** Loads all network rows keyed by id so the row→Node mapper can join them. */
    private fun joinNetwork(): Map<String, Network> =
        db.networkQueries.selectAll().executeAsList()
            .mapNotNull { it.toNetworkOrNull() }
            .associateBy { it.id }

    override suspend fun save(node: Node) {
        db.nodeQueries.upsertNode(node)
    }

    override suspend fun setRadioTakeoverAcknowledged(nodeId: String, value: Boolean) {
        db.nodeQueries.setRadioTakeoverAcknowledged(if (value) 1L else 0L, nodeId)
    }

    override suspend fun setPhoneProvidesPosition(nodeId: String, value: Boolean) {
        db.nodeQueries.setPhoneProvidesPosition(if (value) 1L else 0L, nodeId)
    }

    override suspend fun clearFixedPosition(nodeId: String) {
        db.nodeQueries.clearFixedPosition(nodeId)
    }

    override suspend fun setFixedPosition(
        nodeId: String,
        latitudeE7: Int,
        longitudeE7: Int,
        altitudeMeters: Int,
    ) {
        // All three values are widened to Long, and nodeId comes last, after the values, as in the
        // other update calls.
        db.nodeQueries.setFixedPosition(
            latitudeE7.toLong(),
            longitudeE7.toLong(),
            altitudeMeters.toLong(),
            nodeId,
        )
    }

    override suspend fun setMeshcoreContactsSince(nodeId: String, sinceUnixSeconds: Long) {
        db.nodeQueries.setMeshcoreContactsSince(sinceUnixSeconds, nodeId)
    }

    override suspend fun updateConnectionState(nodeId: String, state: ConnectionState) {
        // The state is first converted with toSerializable and stored as ConnectionStateJson text,
        // so readers must decode it with that same serializer.
        db.nodeQueries.updateConnectionState(
            Json.encodeToString(ConnectionStateJson.serializer(), state.toSerializable()),
            nodeId,
        )
    }

    override suspend fun updateShortName(nodeId: String, shortName: String) {
        db.nodeQueries.updateShortName(shortName, nodeId)
    }

    override suspend fun updateNodeInfo(
        nodeId: String,
        shortName: String,
        longName: String,
        role: String,
        hexId: String,
    ) {
        db.nodeQueries.updateNodeInfo(shortName, longName, role, hexId, nodeId)
    }

    override suspend fun updateFirmwareVersion(nodeId: String, firmwareVersion: String) {
        db.nodeQueries.updateFirmwareVersion(firmwareVersion, nodeId)
    }

    override suspend fun setExplicitDisconnect(nodeId: String, value: Boolean) {
        db.nodeQueries.updateExplicitDisconnect(if (value) 1L else 0L, nodeId)
    }

    override suspend fun updateLoRaConfig(
        nodeId: String,
        usePreset: Boolean,
        modemPreset: Int,
        txEnabled: Boolean,
        txPower: Int,
        bandwidthHz: Int,
        spreadFactor: Int,
        codingRate: Int,
        frequencySlot: Int,
        frequencyHz: Long,
    ) {
        // The ten arguments are positional. Booleans become 1L or 0L, Ints are widened,
        // frequencyHz is already Long, and nodeId comes last. Reordering them writes values into
        // the wrong columns without any error.
        db.nodeQueries.updateLoRaConfig(
            if (usePreset) 1L else 0L,
            modemPreset.toLong(),
            if (txEnabled) 1L else 0L,
            txPower.toLong(),
            bandwidthHz.toLong(),
            spreadFactor.toLong(),
            codingRate.toLong(),
            frequencySlot.toLong(),
            frequencyHz,
            nodeId,
        )
    }

    override suspend fun updateNetworkId(nodeId: String, networkId: String?) {
        // A null networkId is written through as-is.
        db.nodeQueries.updateNetworkId(networkId, nodeId)
    }

    override suspend fun updateConnectionParams(
        nodeId: String,
        params: ConnectionParams,
        displayName: String,
    ) {
        // params are encoded with ConnectionParams.serializer() and stored together with the
        // display name in a single statement.
        db.nodeQueries.updateConnectionParams(
            Json.encodeToString(ConnectionParams.serializer(), params),
            displayName,
            nodeId,
        )
    }

    /** Deletes the node and sweeps network and node orphans in one transaction. */
    override suspend fun delete(nodeId: String) {
        // The transaction makes the delete and the sweep commit or roll back together, so a
        // failing sweep also undoes the node removal.
        db.transaction {
            db.nodeQueries.delete(nodeId)
            // The sweep runs after the delete so that it sees the tables without this node.
            OrphanSweeper.sweepNetworkAndNodeOrphans(db)
        }
    }

    /**
     * The count comes back as Long and is narrowed with toInt.
     */
    override suspend fun countWithoutNetwork(): Int =
        db.nodeQueries.countWithoutNetwork().executeAsOne().toInt()

    override suspend fun idsWithoutNetwork(): List<String> =
        db.nodeQueries.selectIdsWithoutNetwork().executeAsList()
}

/*
 * Converts between stored NodeEntity rows and domain Node objects in both directions. Reading
 * resolves a row's network from a caller-supplied map keyed by network id, parses enum names and
 * JSON columns, and widens or narrows numeric columns. Writing reverses each step, so both
 * functions must change together: enums go by name, booleans as 0/1, and connection state through
 * ConnectionStateJson on both sides. Only networkId is persisted, and the Network object is
 * rebuilt from the map on every load.
 */
/**
 * The NodeEntity ↔ Node mapping + JSON serialization for sealed fields.
 */

private fun NodeEntity.toNodeOrNull(networks: Map<String, Network>): Node? = try {
    // A null networkId or an id missing from the map both give a null network, while networkId
    // itself is still kept, so the row loads instead of failing.
    val network = networkId?.let { networks[it] }
    // Any nonzero Long reads as true, for example a stored 2 becomes true and is written back as
    // 1. Nullable columns stay null rather than taking a default.
    Node(
        id = id,
        protocol = NodeProtocol.valueOf(protocol),
        connectionType = ConnectionType.valueOf(connectionType),
        connectionParams = Json.decodeFromString<ConnectionParams>(connectionParamsJson),
        displayName = displayName,
        // MeshCore: derive the short name from the longName on every load, falling
        // back to the persisted shortName. Non-MeshCore rows keep their persisted shortName.
        shortName = if (protocol == "MESHCORE") meshCoreShortName(longName) ?: shortName else shortName,
        longName = longName,
        role = role,
        hexId = hexId,
        slotIndex = slotIndex.toInt(),
        connectionState = Json.decodeFromString<ConnectionStateJson>(connectionStateJson).toDomain(),
        userExplicitlyDisconnected = userExplicitlyDisconnected != 0L,
        usePreset = usePreset?.let { it != 0L },
        modemPreset = modemPreset?.toInt(),
        txEnabled = txEnabled?.let { it != 0L },
        txPower = txPower?.toInt(),
        bandwidth = bandwidth?.toInt(),
        spreadFactor = spreadFactor?.toInt(),
        codingRate = codingRate?.toInt(),
        frequencySlot = frequencySlot?.toInt(),
        frequency = frequency,
        networkId = networkId,
        network = network,
        firmwareVersion = firmwareVersion,
        radioTakeoverAcknowledged = radioTakeoverAcknowledged != 0L,
        phoneProvidesPosition = phoneProvidesPosition != 0L,
        fixedLatitudeE7 = fixedLatitudeE7?.toInt(),
        fixedLongitudeE7 = fixedLongitudeE7?.toInt(),
        fixedAltitudeMeters = fixedAltitudeMeters?.toInt(),
        meshcoreContactsSince = meshcoreContactsSince,
    )
} catch (e: Exception) {
    // A corrupt row (unknown enum name or unreadable JSON) is discarded
    // instead of failing the whole load; the row itself stays in the DB.
    println("MeshChat: discarding corrupt node row id=$id")
    // Null is the only sign of failure here. The exception from valueOf or JSON decoding is
    // swallowed after the log line, so callers cannot tell which field was bad.
    null
}

/**
 * Writes [node] via the generated upsert, encoding booleans as 0/1 and the
 * sealed fields as JSON.
 */
fun NodeQueries.upsertNode(node: Node) {
    // Only networkId is written, never the Network object. shortName is stored as held, but
    // MeshCore rows re-derive it from longName on the next load, so a stored value only matters
    // when that derivation gives null.
    upsert(
        id = node.id,
        protocol = node.protocol.name,
        connectionType = node.connectionType.name,
        connectionParamsJson = Json.encodeToString(node.connectionParams),
        displayName = node.displayName,
        shortName = node.shortName,
        longName = node.longName,
        role = node.role,
        hexId = node.hexId,
        slotIndex = node.slotIndex.toLong(),
        connectionStateJson = Json.encodeToString(node.connectionState.toSerializable()),
        userExplicitlyDisconnected = if (node.userExplicitlyDisconnected) 1L else 0L,
        usePreset = node.usePreset?.let { if (it) 1L else 0L },
        modemPreset = node.modemPreset?.toLong(),
        txEnabled = node.txEnabled?.let { if (it) 1L else 0L },
        txPower = node.txPower?.toLong(),
        bandwidth = node.bandwidth?.toLong(),
        spreadFactor = node.spreadFactor?.toLong(),
        codingRate = node.codingRate?.toLong(),
        frequencySlot = node.frequencySlot?.toLong(),
        frequency = node.frequency,
        networkId = node.networkId,
        radioTakeoverAcknowledged = if (node.radioTakeoverAcknowledged) 1L else 0L,
        firmwareVersion = node.firmwareVersion,
        phoneProvidesPosition = if (node.phoneProvidesPosition) 1L else 0L,
        fixedLatitudeE7 = node.fixedLatitudeE7?.toLong(),
        fixedLongitudeE7 = node.fixedLongitudeE7?.toLong(),
        fixedAltitudeMeters = node.fixedAltitudeMeters?.toLong(),
        meshcoreContactsSince = node.meshcoreContactsSince,
    )
}
