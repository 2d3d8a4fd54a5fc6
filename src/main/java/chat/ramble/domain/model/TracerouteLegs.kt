/*
 * Helpers for traceroute rows: list and label the return legs, select one leg for display, and
 * parse stored hop strings.
 */

package chat.ramble.domain.model

/** Every return leg, first-returning first; always at least the winner. */
fun ChatItem.Traceroute.returnPaths(): List<ReturnPath> =
    listOf(ReturnPath(routeBackHops, rxSnr)) + additionalReturnPaths

/** Inbound leg count: single value, or a min–max span when legs differ. */
fun ChatItem.Traceroute.inboundHopsLabel(): String {
    val counts = returnPaths().map { it.hops.size }
    val (min, max) = counts.min() to counts.max()
    // Example: legs of 3 and 5 hops give "3–5" with an en dash; equal counts give a single number.
    return if (min == max) "$min" else "$min\u2013$max"
}

/**
 * The same trace viewed through one return leg (swipe-through selection):
 * fixes the hops/snr to that leg and clears the other legs, so the row
 * object stays immutable.
 */
fun ChatItem.Traceroute.withReturnPath(index: Int): ChatItem.Traceroute {
    // An index outside the legs leaves the trace unchanged.
    val path = returnPaths().getOrNull(index) ?: return this
    return copy(routeBackHops = path.hops, additionalReturnPaths = emptyList(), rxSnr = path.rxSnr)
}

/** Hops CSV: `id:quarterDb,id:…`. */
fun parseRouteHops(data: String?): List<RouteHop> {
    if (data == null) return emptyList()
    return data.split(",").filter { it.isNotEmpty() }.map { token ->
        val parts = token.split(":")
        // SNR is stored in quarter dB: "a:10,b" gives a at 2.5 and b with null SNR; empty tokens
        // are dropped.
        RouteHop(parts[0], parts.getOrNull(1)?.toIntOrNull()?.let { it / 4f })
    }
}
