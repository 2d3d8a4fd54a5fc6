/*
 * Indexes the directed neighbor edges once, at construction, into two adjacency maps and an SNR
 * map keyed by "from>to". Lookups then read only these maps, so unknown nodes give empty sets or
 * null. The maps are written only in init, so an instance does not change after it is built.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.NeighborEdge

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
