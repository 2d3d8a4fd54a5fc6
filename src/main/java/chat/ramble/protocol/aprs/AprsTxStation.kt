package chat.ramble.protocol.aprs

/**
 * A station identity that transmits APRS: its source [address], destination
 * [tocall], symbol, status text and beacon plan.
 */
data class AprsTxStation(
    val identityKey: String,
    val address: Ax25Address,
    val tocall: String = "APZRMB",
    val noGate: Boolean = false,
    val symbol: AprsSymbol = AprsSymbol('/', '['),
    val statusText: String = "",
    val beacon: AprsBeaconPlan = AprsBeaconPlan.OFF,
)
