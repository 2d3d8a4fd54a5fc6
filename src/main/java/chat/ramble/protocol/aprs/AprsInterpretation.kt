package chat.ramble.protocol.aprs

/**
 * Everything an inbound APRS packet means, in one parse.
 *
 * @param source sender callsign (possibly `-SSID`).
 * @param heard the propagation path the packet was heard on.
 * @param viaInternet whether the packet came through an internet gateway.
 * @param gateway the internet-gateway callsign involved, if any.
 * @param stations station reports carried by the packet.
 * @param content what the packet carried, or null.
 */
data class AprsInterpretation(
    val source: String,
    val heard: HeardPath,
    val viaInternet: Boolean,
    val gateway: String?,
    val stations: List<StationEvidence>,
    val content: AprsContent?,
)
