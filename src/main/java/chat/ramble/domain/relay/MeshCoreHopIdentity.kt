/*
 * Turns raw MeshCore path hops, lowercased, into 4-char forms where the observed corpus supports
 * one, and otherwise keeps their 2-char prefix. The constructor folds the corpus once into two
 * lookup tables: wider forms per 2-char prefix, and 4-char adjacency counts. resolve widens hops
 * in repeated passes, so a hop fixed in one pass can give neighbour context to the next. normalize
 * runs resolve and then merges consecutive repeats, and neither call changes the tables.
 */
package chat.ramble.domain.relay

/**
 * Widens raw MeshCore path hop prefixes to the 4-char forms seen in an observed path corpus.
 * A 2-char hop takes a corpus form when that form is the only one for its prefix, or when
 * the adjacency counts to its already-resolved neighbours clearly favour one form.
 */
class MeshCoreHopIdentity(
    corpus: MeshCorePathCorpus?,
) {
    /**
     * 4-char forms from the corpus hop counts, grouped by their 2-char prefix, with summed counts.
     * Empty when `corpus` was null.
     */
    private val widerForms: Map<String, Map<String, Int>>

    /**
     * 4-char hop adjacency counts from the corpus edge counts, used to break ties between several
     * wider forms of the same 2-char prefix. Empty when `corpus` was null.
     */
    private val edges: Map<String, Map<String, Int>>

    init {
        val wf = HashMap<String, HashMap<String, Int>>()
        val ed = HashMap<String, HashMap<String, Int>>()
        if (corpus != null) {
            // Keys are lowercased and cut to 4 chars before summing, so "AB12" and "ab12ff" both
            // add to "ab12" under prefix "ab". Keys under 4 chars have no wider form and are
            // skipped.
            for ((p, c) in corpus.hopCounts) {
                val lp = p.lowercase()
                if (lp.length < 4) continue
                val four = lp.take(4)
                val two = four.take(2)
                val inner = wf.getOrPut(two) { HashMap() }
                inner[four] = (inner[four] ?: 0) + c
            }
            for ((a, ns) in corpus.edgeCounts) {
                val la = a.lowercase()
                if (la.length < 4) continue
                val fa = la.take(4)
                val inner = ed.getOrPut(fa) { HashMap() }
                // Neighbour keys are folded the same way, so edge lookups in resolve match the
                // 4-char forms it writes into out.
                for ((b, c) in ns) {
                    val lb = b.lowercase()
                    if (lb.length < 4) continue
                    val fb = lb.take(4)
                    inner[fb] = (inner[fb] ?: 0) + c
                }
            }
        }
        widerForms = wf
        edges = ed
    }

    /**
     * Resolve raw path hops to their widest supported form. Hops of 4+ chars keep their first 4 chars.
     * Shorter hops are widened from the corpus, repeating until no more hops can be widened, since a
     * newly widened hop can give its neighbours context. Hops shorter than 2 chars are dropped; hops with
     * no usable evidence stay at 2 chars.
     */
    fun resolve(raw: List<String>): List<String> {
        // Entries under 2 chars are removed before indexing, so the result can be shorter than
        // raw.
        val lowers = raw.map { it.lowercase() }.filter { it.length >= 2 }
        val out = arrayOfNulls<String>(lowers.size)
        for (i in lowers.indices) {
            if (lowers[i].length >= 4) {
                out[i] = lowers[i].take(4)
            }
        }
        var progressed = true
        // The loop ends because a pass only sets progressed by filling a null slot, and slots are
        // never cleared.
        while (progressed) {
            progressed = false
            for (i in lowers.indices) {
                if (out[i] != null) continue
                val forms = widerForms[lowers[i].take(2)] ?: emptyMap()
                val hint: String? =
                    when (forms.size) {
                        0 -> null
                        1 -> forms.keys.first()
                        else -> {
                            // Only already-resolved neighbours count, so a hop between two
                            // unresolved hops scores 0 for every form and waits for a later pass.
                            val neighbours = listOfNotNull(out.getOrNull(i - 1), out.getOrNull(i + 1))
                            val scored =
                                forms.keys
                                    .map { f ->
                                        val w = neighbours.sumOf { n -> edges[f]?.get(n) ?: 0 }
                                        f to w
                                    }.sortedByDescending { it.second }
                            // forms has at least two keys here, so scored[1] exists. With
                            // WIDEN_MARGIN 2, scores 5 and 2 pick the winner (5 >= 4), while
                            // scores 3 and 2 leave the hop unresolved.
                            val best = scored[0].second
                            val second = scored[1].second
                            // The winner must have support and beat the runner-up by WIDEN_MARGIN.
                            if (best > 0 && (second == 0 || best >= WIDEN_MARGIN * second)) scored[0].first else null
                        }
                    }
                val r = hint
                if (r != null) {
                    out[i] = r
                    progressed = true
                }
            }
        }
        // Hops that were never widened, including 3-char ones, fall back to their first 2 chars.
        return lowers.indices.map { i ->
            out[i] ?: lowers[i].take(2)
        }
    }

    /**
     * Resolve the hops and collapse consecutive hops that resolve to the same form. Returns the
     * resolved path and, per entry, the longest raw hop that produced it.
     */
    fun normalize(raw: List<String>): Pair<List<String>, List<String>> {
        val sanitized = raw.map { it.lowercase() }.filter { it.length >= 2 }
        val resolved = resolve(sanitized)
        val path = ArrayList<String>(resolved.size)
        val raws = ArrayList<String>(resolved.size)
        for (i in resolved.indices) {
            // Adjacent equal forms become one entry, and its raw is the longest of them, with the
            // first one kept on a tie.
            if (path.lastOrNull() == resolved[i]) {
                if (sanitized[i].length > raws[raws.lastIndex].length) {
                    raws[raws.lastIndex] = sanitized[i]
                }
            } else {
                path += resolved[i]
                raws += sanitized[i]
            }
        }
        return path to raws
    }

    companion object {
        /** Factor by which the best-scoring wider form must beat the runner-up to be chosen. */
        const val WIDEN_MARGIN = 2
    }
}
