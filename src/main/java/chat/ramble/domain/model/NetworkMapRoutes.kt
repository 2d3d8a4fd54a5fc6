/*
 * Keeps no state between calls, and the caller supplies hop resolution through resolveHex.
 */
package chat.ramble.domain.model

// Derives routes through the selected node from heard paths. Each path is the
// sender, its resolved hops and finally self; only the part after the last
// unresolved hop is used. Routes are counted and returned most-heard first.
fun networkMapRoutes(
    selectedId: String,
    selfId: String,
    // Each heard path's sender id and its hop hashes. Each hop is mapped to a
    // contact id via [resolveHex], or null when it cannot be resolved.
    observations: List<Pair<String, List<String>>>,
    resolveHex: (String) -> String?,
): List<NetworkMapRoute> {
    // Hops that cannot be resolved become null entries, which mark where the usable tail begins.
    val paths = observations.map { (sender, hexes) ->
        listOf(sender) + hexes.map(resolveHex) + selfId
    }
    return paths
        .mapNotNull { path ->
            val known = path.subList(path.lastIndexOf(null) + 1, path.size).filterNotNull()
            // The selected node must be on the known part and not be its last element.
            val idx = known.indexOf(selectedId)
            // Selecting B in that example yields [B, C, self]; distinct drops any id that repeats.
            if (idx >= 0 && idx != known.lastIndex) known.subList(idx, known.size).distinct() else null
        }
        .groupingBy { it }
        .eachCount()
        .map { (route, count) -> NetworkMapRoute(route, count) }
        .sortedByDescending { it.count }
}
