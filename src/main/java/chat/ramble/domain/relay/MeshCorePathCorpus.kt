/*
 * Holds summed hop and adjacency counts and combines corpora with plus, which adds matching counts
 * key by key and never mutates either side.
 */
package chat.ramble.domain.relay

/**
 * An immutable aggregate of observed route hops: per-hop counts plus adjacency counts between hops.
 * [MeshCoreHopIdentity] uses [hopCounts] for wider-form evidence and [edgeCounts] for context.
 */
data class MeshCorePathCorpus(
    val hopCounts: Map<String, Int> = emptyMap(),
    val edgeCounts: Map<String, Map<String, Int>> = emptyMap(),
) {
    /**
     * Merge two corpora, summing counts and edge weights. If either side has no hop counts,
     * the other side is returned as is.
     */
    operator fun plus(other: MeshCorePathCorpus): MeshCorePathCorpus {
        // An empty hop-count side ends the merge early, so any edge counts it carries are not
        // added.
        if (other.hopCounts.isEmpty()) return this
        if (hopCounts.isEmpty()) return other
        val merged = HashMap(hopCounts)
        for ((k, v) in other.hopCounts) merged[k] = (merged[k] ?: 0) + v
        val mergedEdges = HashMap(edgeCounts)
        for ((k, ns) in other.edgeCounts) {
            val cur = mergedEdges[k]
            if (cur == null) {
                // A neighbour map present on one side only is stored as is. Maps present on both
                // sides are copied before summing, so neither input is changed.
                mergedEdges[k] = ns
            } else {
                val m = HashMap(cur)
                for ((nk, nv) in ns) m[nk] = (m[nk] ?: 0) + nv
                mergedEdges[k] = m
            }
        }
        return MeshCorePathCorpus(merged, mergedEdges)
    }

    companion object {
        val EMPTY = MeshCorePathCorpus()
    }
}
