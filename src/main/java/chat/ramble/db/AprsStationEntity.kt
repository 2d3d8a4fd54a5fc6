/*
 * Holds one station row; fixedLatE7, fixedLonE7 and beaconIntervalS may be null, while every other
 * field is required.
 */
package chat.ramble.db

data class AprsStationEntity(
    val identityId: String,
    val ssid: Long,
    val symbol: String,
    val beaconMode: String,
    val fixedLatE7: Long?,
    val fixedLonE7: Long?,
    val ambiguity: Long,
    val beaconIntervalS: Long?,
    val statusText: String,
    val tocall: String,
    val noGate: Long,
)
