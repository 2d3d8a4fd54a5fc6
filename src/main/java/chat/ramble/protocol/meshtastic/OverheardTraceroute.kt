/*
 * Finds the hops a completed traceroute took before reaching this radio, and checks whether such a
 * hop list names only known nodes other than this one. Both functions compare node ids in
 * lowercase.
 */
package chat.ramble.protocol.meshtastic

/**
 * Hop id used for an unknown hop in a traceroute.
 * The empty string is also treated as unknown (see `isResolvablePath`).
 */
const val UNKNOWN_HOP_HEX = "ffffffff"

/**
 * Extracts the leg of a completed traceroute that precedes the last
 * occurrence of [myHex] on the relevant route: `route` for a request,
 * `routeBack` for a reply. The matching SNR list is cut to the same length.
 *
 * Returns null when [myHex] is empty or does not occur on that route.
 */
fun overheardInboundLeg(
    route: List<String>,
    snrRaw: List<Int>,
    routeBack: List<String>,
    snrBackRaw: List<Int>,
    isReply: Boolean,
    myHex: String,
): OverheardLeg? {
    val me = myHex.lowercase()
    if (me.isEmpty()) return null
    val path = if (isReply) routeBack else route
    val pathNorm = path.map { it.lowercase() }
    // The last occurrence is used, so for route ["AA", "bb", "CC"] and myHex "cc" idx is 2 and the
    // leg is ["aa", "bb"] with the first two SNR values.
    val idx = pathNorm.lastIndexOf(me)
    if (idx < 0) return null
    return OverheardLeg(
        hops = pathNorm.take(idx),
        snrRaw = (if (isReply) snrBackRaw else snrRaw).take(idx),
    )
}

/**
 * A path is resolvable only when no hop is unknown ([UNKNOWN_HOP_HEX] or
 * empty) and no hop is this radio itself ([myHex]).
 */
fun isResolvablePath(hops: List<String>, myHex: String): Boolean {
    val me = myHex.lowercase()
    // Hops are compared as given, so they must already be lowercase, as overheardInboundLeg
    // returns them.
    return hops.all { it != UNKNOWN_HOP_HEX && it.isNotEmpty() && it != me }
}
