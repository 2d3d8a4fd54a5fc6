/*
 * Holds a relay traffic map's nodes, links and direction-tagged routes, and works out which link
 * keys to highlight when one link is picked: every hop of each same-direction route that runs
 * through that link.
 */
package chat.ramble.domain.relay

/** Full relay traffic pattern: links plus ordered routes per direction.
 *
 * Routes are ordered sequences of node ids, each tagged with its direction.
 */
data class PathFlowMap(
    val nodes: List<PathFlowMapNode>,
    val links: List<PathFlowMapLink>,
    val routes: List<Pair<PathDirection, List<String>>>,
) {
    /** Keys of all hops of every route in the link's direction that contains the link, plus the link's own key. */
    fun highlightFor(link: PathFlowMapLink): Set<String> {
        val keys = HashSet<String>()
        for ((direction, hops) in routes) {
            if (direction != link.direction) continue
            // A route matches only where fromId is directly followed by toId, so hops [A, B, C]
            // match link A→B but not B→A or A→C.
            val isForThisLink = hops.zipWithNext().any { (a, b) -> a == link.fromId && b == link.toId }
            if (!isForThisLink) continue
            val key = { a: String, b: String -> linkKey(a, b, direction) }
            hops.zipWithNext().mapTo(keys) { (a, b) -> key(a, b) }
        }
        // The link's own key is always added, so the set is never empty even when no route passes
        // through the link.
        keys.add(link.key)
        return keys
    }

    companion object {
        val EMPTY = PathFlowMap(emptyList(), emptyList(), emptyList())
    }
}
