/*
 * Declares storage for connected radio nodes. A node is saved whole or has single fields updated
 * by node id: reported identity, firmware, network, connection state and parameters, LoRa
 * settings, flags and position. observeAll re-emits on change, while getAll and getById read once.
 * Fixed positions use E7 integers, which are degrees times 10,000,000, so 37.7749° becomes
 * 377,749,000; any latitude or longitude fits in an Int.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow

interface NodeRepository {
    fun observeAll(): Flow<List<Node>>

    suspend fun getAll(): List<Node>

    /**
     * Returns null when no node has this id.
     */
    suspend fun getById(nodeId: String): Node?

    suspend fun save(node: Node)

    suspend fun delete(nodeId: String)

    suspend fun updateNodeInfo(
        nodeId: String,
        shortName: String,
        longName: String,
        role: String,
        hexId: String,
    )

    /**
     * Changes only the short name, while updateNodeInfo sets short name, long name, role and hex
     * id together.
     */
    suspend fun updateShortName(
        nodeId: String,
        shortName: String,
    )

    /** Write a reported [firmwareVersion] onto the node row. */
    suspend fun updateFirmwareVersion(
        nodeId: String,
        firmwareVersion: String,
    )

    /** Re-point [nodeId] at a different [networkId]. */
    suspend fun updateNetworkId(
        nodeId: String,
        networkId: String?,
    )

    suspend fun updateConnectionState(
        nodeId: String,
        state: ConnectionState,
    )

    /**
     * Carries a modem preset alongside explicit bandwidth, spreading factor and coding rate, plus
     * a usePreset flag. frequencyHz is a Long while every other value is an Int.
     */
    suspend fun updateLoRaConfig(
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
    )

    /**
     * Sets the flag to the given value rather than toggling it; setExplicitDisconnect below works
     * the same way.
     */
    suspend fun setRadioTakeoverAcknowledged(
        nodeId: String,
        value: Boolean,
    )

    suspend fun setExplicitDisconnect(
        nodeId: String,
        value: Boolean,
    )

    /**
     * Replaces the connection parameters and the display name in one call.
     */
    suspend fun updateConnectionParams(
        nodeId: String,
        params: ConnectionParams,
        displayName: String,
    )

    /** Set the MeshCore contact pull cursor for [nodeId] to [sinceUnixSeconds]. */
    suspend fun setMeshcoreContactsSince(
        nodeId: String,
        sinceUnixSeconds: Long,
    )

    /** Persist whether the phone provides the position for [nodeId]. */
    suspend fun setPhoneProvidesPosition(
        nodeId: String,
        value: Boolean,
    )

    /** Pin the node's fixed position to the given coordinates. */
    suspend fun setFixedPosition(
        nodeId: String,
        latitudeE7: Int,
        longitudeE7: Int,
        altitudeMeters: Int,
    )

    /** Clear any prior fixed-position pin. */
    suspend fun clearFixedPosition(nodeId: String)

    /** Ids of nodes without a network. */
    suspend fun idsWithoutNetwork(): List<String>

    /** Count of nodes without a network. */
    suspend fun countWithoutNetwork(): Int
}
