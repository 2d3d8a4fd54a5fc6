package chat.ramble.domain.model

/** Signal-quality series for a relay. */
data class RelaySignalSeries(
    /** The relay hexes this series covers. */
    val relayHexes: List<String>,
    val contact: Contact?,
    val label: String,
    val lastHeardMs: Long,
    /** Number of packets in this series. */
    val packetCount: Int,
    val rssiPoints: List<Float>,
    val snrPoints: List<Float>,
    val latestRssi: Int?,
    val latestSnr: Float?,
    val medianRssi: Int?,
    val medianSnr: Float?,
)
