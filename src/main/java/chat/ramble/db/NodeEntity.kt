/*
 * Holds one node record as a flat row of strings and numbers, keeping connection parameters and
 * connection state as JSON text and the radio settings as nullable Long values.
 */
package chat.ramble.db

/**
 * As a data class, its equality, hashing and copy use every field listed here.
 */
data class NodeEntity(
    val id: String,
    val protocol: String,
    val connectionType: String,
    val connectionParamsJson: String,
    val displayName: String,
    val shortName: String,
    val longName: String,
    val role: String,
    val hexId: String,
    val slotIndex: Long,
    val connectionStateJson: String,
    val userExplicitlyDisconnected: Long,
    val usePreset: Long?,
    val modemPreset: Long?,
    val txEnabled: Long?,
    val txPower: Long?,
    val bandwidth: Long?,
    val spreadFactor: Long?,
    val codingRate: Long?,
    val frequencySlot: Long?,
    val frequency: Long?,
    val networkId: String?,
    val radioTakeoverAcknowledged: Long,
    val firmwareVersion: String,
    val phoneProvidesPosition: Long,
    val fixedLatitudeE7: Long?,
    val fixedLongitudeE7: Long?,
    val fixedAltitudeMeters: Long?,
    val meshcoreContactsSince: Long,
)
