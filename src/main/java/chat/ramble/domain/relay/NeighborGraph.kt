/*
 * Indexes the directed neighbor edges once, at construction, into two adjacency maps and an SNR
 * map keyed by "from>to". Lookups then read only these maps, so unknown nodes give empty sets or
 * null. The maps are written only in init, so an instance does not change after it is built.
 *
 * Derives relay topology views from a NeighborGraph for contacts. withGraphDistances walks the
 * graph backwards from our own node, one level at a time through transmittersInto, and overwrites
 * each reached contact's hops in a copy of the presence map. neighborsOfContact reads the
 * raw edges instead and folds every fresh edge touching one contact into a per-neighbour
 * aggregate, then ranks the aggregates. Both compare hex ids in lowercase, and namesMatch supplies
 * the protocol-specific equality.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.model.NodeProtocol

/**
 * Lookup helper over accumulated neighbor edges. The one-hop-out / one-hop-in indexes are
 * precomputed up front from the edge list instead of re-scanning it on every lookup.
 */
class NeighborGraph(val edges: List<NeighborEdge>) {
    private val transmittersInto: HashMap<String, MutableSet<String>> = HashMap()
    private val receiversFrom: HashMap<String, MutableSet<String>> = HashMap()
    private val snrByPair: HashMap<String, Float> = HashMap()

    init {
        for (edge in edges) {
            val from = edge.fromHex
            val to = edge.toHex
            transmittersInto.getOrPut(to) { mutableSetOf() }.add(from)
            receiversFrom.getOrPut(from) { mutableSetOf() }.add(to)
            // When two edges share a pair, the later non-null mean overwrites the earlier one. A
            // null mean leaves any earlier reading in place.
            edge.snrMean?.let { snrByPair["$from>$to"] = it }
        }
    }

    val isEmpty: Boolean get() = edges.isEmpty()

    /** Every node heard transmitting directly to [hex] — the nodes one hop before it in the graph. */
    fun transmittersInto(hex: String): Set<String> = transmittersInto[hex].orEmpty()

    /** Every node heard receiving directly from [hex] — the nodes one hop after it in the graph. */
    fun receiversFrom(hex: String): Set<String> = receiversFrom[hex].orEmpty()

    /** Every node seen one hop from [hex] in either direction. */
    fun neighborsOf(hex: String): Set<String> = transmittersInto(hex) + receiversFrom(hex)

    /** Mean SNR of [from]→[to], or null when the graph has no reading for that direction. */
    fun snrDb(from: String, to: String): Float? = snrByPair["$from>$to"]

    /** Signed asymmetry of a link in dB — positive when [from]→[to] reads stronger than [to]→[from]. */
    fun snrAsymmetryDb(from: String, to: String): Float? {
        // Both directions must have readings. For example, forward -5 and reverse -8 give 3.
        val forward = snrDb(from, to) ?: return null
        val reverse = snrDb(to, from) ?: return null
        return forward - reverse
    }

    companion object {
        /**
         * A shared instance with no edges, for which every lookup comes back empty.
         */
        val EMPTY = NeighborGraph(emptyList())
    }
}

/** Deepest hop distance tagged by [withGraphDistances]. */
private const val GRAPH_MAX_DEPTH = 4

/** Minimum number of graph neighbours our own node needs before graph distances are used. */
const val GRAPH_SELF_MIN_DEGREE = 3

/**
 * Hop-tag this per-contact presence map by graph distance. BFS the inbound (reverse
 * adjacency) graph from our own node up to [GRAPH_MAX_DEPTH] hops and set each reached
 * contact's hop count to its distance. Returns the map unchanged when our own node or
 * the network is unknown, the graph is empty, our node has fewer than
 * [GRAPH_SELF_MIN_DEGREE] neighbours, or nothing was reached.
 */
fun Map<String, ContactNetworkPresence>.withGraphDistances(
    graph: NeighborGraph,
    selfHex: String?,
    networkId: String?,
    contacts: List<Contact>,
): Map<String, ContactNetworkPresence> {
    // Lowercasing here matches the lowercased contact ids used at the lookup below, and a null or
    // empty id leaves the map untouched.
    val self = selfHex?.lowercase()?.ifEmpty { null } ?: return this
    val id = networkId ?: return this
    if (graph.isEmpty) return this
    // Too few neighbours around our own node means the distances would be unreliable, so the
    // existing hop counts are kept.
    if (graph.neighborsOf(self).size < GRAPH_SELF_MIN_DEGREE) return this
    val distance = HashMap<String, Int>()
    var frontier = graph.transmittersInto(self)
    // Seeding our own node as visited keeps a path that loops back to us from ever giving it a
    // distance.
    val visited = hashSetOf(self)
    var depth = 1
    while (frontier.isNotEmpty() && depth <= GRAPH_MAX_DEPTH) {
        val next = HashSet<String>()
        for (h in frontier) {
            // A node already visited was tagged at a shorter or equal depth, so the first depth
            // reached always wins. For example, a node seen at depth 1 and again at depth 3 keeps
            // 1.
            if (!visited.add(h)) continue
            distance[h] = depth
            next.addAll(graph.transmittersInto(h))
        }
        frontier = next
        depth++
    }
    if (distance.isEmpty()) return this
    // The map is copied so the caller's presence map is never modified.
    val out = HashMap(this)
    for (c in contacts) {
        val ch = c.hexUserId.lowercase()
        // Contacts not reached within the depth limit keep whatever presence they already had.
        val graphHop = distance[ch] ?: continue
        // Skip a deeper contact whose only direct link with us runs one way, from us to it.
        val drop = graphHop > 1 &&
            self in graph.transmittersInto(ch) &&
            ch !in graph.transmittersInto(self)
        if (drop) continue
        val hop = graphHop
        // Override hops only; a missing presence entry is created for this network.
        out[c.id] = (out[c.id] ?: ContactNetworkPresence(c.id, id)).copy(hops = hop)
    }
    return out
}

/**
 * Graph neighbours of one contact, excluding our own node, from edges seen within
 * [maxAgeMs] (seven days by default). On MeshCore, hex ids match by prefix and neighbours
 * are grouped by their first two hex characters. Sorted by observation count, then most
 * recently seen, then key; at most [limit] entries.
 */
fun NeighborGraph.neighborsOfContact(
    contact: Contact,
    selfHex: String?,
    nowMs: Long,
    maxAgeMs: Long = 604_800_000L,
    limit: Int = 6,
): List<PathFlowNeighbor> {
    val peer = contact.hexUserId.lowercase()
    if (peer.isEmpty() || edges.isEmpty()) return emptyList()
    val meshcore = contact.protocol == NodeProtocol.MESHCORE
    // Our own node is never listed as a neighbour.
    val selfLc = selfHex?.lowercase().orEmpty()

    // Aggregate for one neighbour key, accumulated across every matching edge in the loop below.
    class Agg(var displayHex: String) {
        var towardContact = false
        var fromContact = false
        var lastSeenMs = Long.MIN_VALUE
        var observationCount = 0
        var snrTowardContactDb: Float? = null
        var snrFromContactDb: Float? = null
    }
    val byKey = LinkedHashMap<String, Agg>()
    for (edge in edges) {
        // Edges older than the age window are ignored entirely.
        if (nowMs - edge.lastSeenMs > maxAgeMs) continue
        val fromHex = edge.fromHex.lowercase()
        val toHex = edge.toHex.lowercase()
        val fromMatchesPeer = namesMatch(meshcore, fromHex, peer)
        val toMatchesPeer = namesMatch(meshcore, toHex, peer)
        // An edge counts only when exactly one end is the contact. On MeshCore, an edge between
        // two prefixes of the contact's own id matches on both ends and is skipped.
        if (fromMatchesPeer == toMatchesPeer) continue // internal link / unrelated
        val neighborHex = if (fromMatchesPeer) toHex else fromHex
        if (namesMatch(meshcore, neighborHex, peer) || namesMatch(meshcore, neighborHex, selfLc)) continue
        // On MeshCore, for example, neighbours "7f9e01" and "7f" both collapse into key "7f". A
        // key shorter than two characters is dropped under either protocol.
        val key = if (meshcore) neighborHex.take(2) else neighborHex
        if (key.length < 2) continue
        val agg = byKey.getOrPut(key) { Agg(displayHex = neighborHex) }
        // The longest hex seen under a key is kept for display.
        if (neighborHex.length > agg.displayHex.length) agg.displayHex = neighborHex
        if (toMatchesPeer) agg.towardContact = true else agg.fromContact = true
        if (edge.lastSeenMs > agg.lastSeenMs) agg.lastSeenMs = edge.lastSeenMs
        // Counts are summed over all edges in the group, in both directions.
        agg.observationCount += edge.observationCount
        // Each direction keeps the SNR of the last matching edge in list order that carries one.
        edge.snrMean?.let { snr ->
            if (toMatchesPeer) {
                agg.snrTowardContactDb = snr
            } else {
                agg.snrFromContactDb = snr
            }
        }
    }
    return byKey.entries
        .map { (key, agg) ->
            PathFlowNeighbor(
                key = key,
                displayHex = agg.displayHex,
                towardContact = agg.towardContact,
                fromContact = agg.fromContact,
                lastSeenMs = agg.lastSeenMs,
                observationCount = agg.observationCount,
                snrTowardContactDb = agg.snrTowardContactDb,
                snrFromContactDb = agg.snrFromContactDb,
            )
        }
        .sortedWith(
            compareByDescending<PathFlowNeighbor> { it.observationCount }
                .thenByDescending { it.lastSeenMs }
                .thenBy { it.key },
        )
        .take(limit)
}

/**
 * Empty ids never match. On MeshCore either id may be a prefix of the other, so "a1" matches
 * "a1b2c3"; other protocols need exact equality.
 */
private fun namesMatch(meshcore: Boolean, a: String, b: String): Boolean {
    if (a.isEmpty() || b.isEmpty()) return false
    return if (meshcore) a.length >= 2 && (b.startsWith(a) || a.startsWith(b)) else a == b
}
