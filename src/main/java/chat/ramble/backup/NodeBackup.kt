/*
 * Holds a serializable snapshot of one node's saved settings: identity and names, protocol and
 * connection details, slot index, and optional radio, firmware and position values. It is a plain
 * data class with no logic beyond the kotlinx.serialization annotation.
 */
package chat.ramble.backup

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.NodeProtocol
import kotlinx.serialization.Serializable

/**
 * Only id, protocol, connectionType, displayName, shortName, connectionParams and slotIndex lack
 * defaults, so decoding fails if any of them is missing. Every other field falls back to its
 * default, and the nullable radio and fixed-position fields default to null.
 */
@Serializable
data class NodeBackup(
    val id: String,
    val protocol: NodeProtocol,
    val connectionType: ConnectionType,
    val displayName: String,
    val shortName: String,
    val longName: String = "",
    val role: String = "",
    val hexId: String = "",
    val connectionParams: ConnectionParams,
    val slotIndex: Int,
    val userExplicitlyDisconnected: Boolean = false,
    val usePreset: Boolean? = null,
    val modemPreset: Int? = null,
    val txEnabled: Boolean? = null,
    val txPower: Int? = null,
    val bandwidth: Int? = null,
    val spreadFactor: Int? = null,
    val codingRate: Int? = null,
    val frequencySlot: Int? = null,
    val frequency: Long? = null,
    val networkId: String? = null,
    val firmwareVersion: String = "",
    val radioTakeoverAcknowledged: Boolean = false,
    val phoneProvidesPosition: Boolean = false,
    val fixedLatitudeE7: Int? = null,
    val fixedLongitudeE7: Int? = null,
    val fixedAltitudeMeters: Int? = null,
)
