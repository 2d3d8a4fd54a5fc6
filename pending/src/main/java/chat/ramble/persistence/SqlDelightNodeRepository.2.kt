/*
 * Converts between stored NodeEntity rows and domain Node objects in both directions. Reading
 * resolves a row's network from a caller-supplied map keyed by network id, parses enum names and
 * JSON columns, and widens or narrows numeric columns. Writing reverses each step, so both
 * functions must change together: enums go by name, booleans as 0/1, and connection state through
 * ConnectionStateJson on both sides. Only networkId is persisted, and the Network object is
 * rebuilt from the map on every load.
 */
package chat.ramble.persistence

import chat.ramble.db.NodeEntity
import chat.ramble.db.NodeQueries
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import kotlinx.serialization.json.Json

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
