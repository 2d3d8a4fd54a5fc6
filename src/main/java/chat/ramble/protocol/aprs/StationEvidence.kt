package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ContactRole

/**
 * What one packet tells about a station: the table/code identity, the tactical role,
 * the hardware, the free-text field, and the PHG.
 *
 * `symbol`, `hardware`, `comment` and `phg` may be null when that packet did not carry them.
 */
data class StationEvidence(
    val callSsid: String,
    val role: ContactRole?,
    val symbol: AprsSymbol? = null,
    val hardware: String? = null,
    val comment: String? = null,
    val phg: String? = null,
)
