/*
 * Holds the flattened packet rows for the traffic monitor and formats their route, detail line and
 * hop count. Each helper returns null rather than an empty string when it has nothing to show, so
 * callers can simply omit the element.
 */
package chat.ramble.domain.model

/**
 * One mesh packet in the traffic monitor, flattened for display. [isMessage] is true for
 * DM/chat packets, whose [body] is the message text.
 */
data class PacketSummary(
    val id: String,
    val timestampMs: Long,
    val typeName: String,
    /** Human label for the subject: a node for node traffic, the decoded text for a message. */
    val body: String?,
    /** Short ids along the route: `[origin, …relays, dest]`. */
    val pathNodeIds: List<String> = emptyList(),
    /** True when this packet is a chat/DM message rather than node-activity telemetry. */
    val isMessage: Boolean = false,
    /**
     * Secondary inspect-line with packet details other than the message text,
     * e.g. "12B · Port 67 · RSSI -48", or null when there are none.
     */
    val detail: String? = null,
)

/** A route label from the ordered node ids: `AB5C` for one, `ABC4…7F90` for two, else `ABC4…+3…7F90`; null when empty. */
fun compactPathLabel(path: List<String>): String? = when (path.size) {
    0 -> null
    1 -> path[0].uppercase()
    /**
     * With four ids `[ab5c, 11, 22, 7f90]`, the else branch counts the two middle relays and gives
     * "AB5C…+2…7F90"; the ids are uppercased but never shortened.
     */
    2 -> "${path[0].uppercase()}…${path[1].uppercase()}"
    else -> "${path.first().uppercase()}…+${path.size - 2}…${path.last().uppercase()}"
}

/** Joins the non-blank parts with " · ", or null when there are none — for [PacketSummary.detail]. */
fun packetDetail(vararg parts: String?): String? =
    parts.filter { !it.isNullOrBlank() }.joinToString(" · ").takeIf { it.isNotEmpty() }

/** "Direct" for 0 hops, "1 hop" for 1, "N hops" for more, or null when unknown. */
fun hopsLabel(hops: Int?): String? = when {
    // A null hop count means it is unknown, whereas 0 is a real value that means the packet
    // arrived directly.
    hops == null -> null
    hops == 0 -> "Direct"
    hops == 1 -> "1 hop"
    else -> "$hops hops"
}
