/*
 * Turns a history of received paths into ranked candidates for each hop. buildMeshCorePathCorpus
 * counts hop codes and adjacent-code pairs. The resolve entry points pass that corpus, the
 * contacts and a known-prefix set to resolveHopWithPrefixes, which scores each matching contact
 * and an unknown-repeater entry and normalizes the scores into probabilities. A contact's score
 * comes from longer corpus codes that extend the hop, co-occurrence with the path's neighboring
 * hops and a floor, and on the last hop it is reweighted by relay presence. labelWidth,
 * likelihoodLabel and meshCoreHopExplanation turn the result into display text.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol
import kotlin.math.pow
import kotlin.math.roundToInt

/*
 * Resolves MeshCore path hops, which name a repeater by only the leading bytes of its key, to the known
 * contacts they may refer to. Candidates are ranked by what earlier paths in the corpus say about longer
 * hop codes and neighboring hops, and an "unknown repeater" placeholder is added when it keeps a
 * meaningful share of the probability.
 */

private const val UNKNOWN_MIN_SHARE = 0.05

/**
 * Multiplies a last-hop contact's evidence when isConfirmedNeighbor holds for it, doubling its
 * weight against the unknown entry.
 */
private const val LAST_HOP_NEIGHBOR_BOOST = 2.0

/**
 * Used instead of the boost when neighborRank returns 2 for the contact, cutting its last-hop
 * evidence to a quarter.
 */
private const val LAST_HOP_NON_NEIGHBOR_PENALTY = 0.25

/**
 * Lower bound on the unattributed-code count used for the unknown prior, so a small corpus still
 * leaves the unknown entry some weight.
 */
private const val UNKNOWN_REPEATER_FLOOR = 8

/**
 * Label widths are counted in hex characters and grow two at a time, one byte per step.
 */
private const val MIN_LABEL_HEX = 4

private const val MAX_LABEL_HEX = 8

// Weight of one co-occurrence with a neighboring hop, relative to one sighting of the hop code itself.
private const val W_CONTEXT = 2.0

private fun namesAKnownNode(knownPrefixes: Set<String>, candidate: String): Boolean = candidate in knownPrefixes

/**
 * Either code may be a prefix of the other, so a one-byte neighbor matches longer corpus codes and
 * the reverse. Each corpus neighbor is added once, even when it matches both the previous and the
 * next hop.
 */
private fun contextCount(neighbors: List<String>, corpus: MeshCorePathCorpus, candidate: String): Int {
    if (neighbors.isEmpty()) return 0
    val withNeighbor = corpus.edgeCounts[candidate] ?: return 0
    return withNeighbor.entries.sumOf { (neighbor, count) ->
        if (neighbors.any { it.startsWith(neighbor) || neighbor.startsWith(it) }) count else 0
    }
}

/**
 * Example: a code seen 3 times with 1 neighbor co-occurrence adds 3 + 2 * 1 = 5.
 */
private fun evidence(
    hopCounts: Map<String, Int>,
    neighbors: List<String>,
    corpus: MeshCorePathCorpus,
    candidates: Collection<String>,
): Double = candidates.sumOf { (hopCounts[it] ?: 0) + W_CONTEXT * contextCount(neighbors, corpus, it) }

/**
 * Codes are lowercased and empty ones dropped before adjacency is taken. Each pair is recorded in
 * both directions, so edgeCounts is symmetric: path [a, b, a] gives hopCounts a=2, b=1 and edges
 * a->b=2, b->a=2.
 */
fun buildMeshCorePathCorpus(paths: List<List<String>>): MeshCorePathCorpus {
    if (paths.isEmpty()) return MeshCorePathCorpus.EMPTY
    val hopCounts = HashMap<String, Int>()
    val edgeCounts = HashMap<String, HashMap<String, Int>>()
    for (path in paths) {
        val codes = path.map { it.lowercase() }.filter { it.isNotEmpty() }
        for ((i, code) in codes.withIndex()) {
            hopCounts[code] = (hopCounts[code] ?: 0) + 1
            val next = codes.getOrNull(i + 1) ?: continue
            if (next == code) continue // a hop repeated back to back adds no edge
            edgeCounts.getOrPut(code) { HashMap() }.let { it[next] = (it[next] ?: 0) + 1 }
            edgeCounts.getOrPut(next) { HashMap() }.let { it[code] = (it[code] ?: 0) + 1 }
        }
    }
    return MeshCorePathCorpus(hopCounts, edgeCounts.mapValues { (_, v) -> v.toMap() })
}

/**
 * Builds the known-prefix set on every call, so resolving many hops one at a time repeats that
 * work.
 */
fun resolveMeshCoreHop(
    path: List<String>,
    index: Int,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
): MeshCoreHopResolution =
    resolveHopWithPrefixes(
        path,
        index,
        contacts,
        restrictToContactIds,
        relayPresence,
        excludeContactId,
        corpus,
        knownPrefixSet(contacts, restrictToContactIds, corpus),
    )

/**
 * Resolves every hop at once.
 *
 * Builds the known-prefix set a single time for the whole path instead of once per hop.
 */
fun resolveMeshCoreHops(
    path: List<String>,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
): List<MeshCoreHopResolution> {
    if (path.isEmpty()) return emptyList()
    val known = knownPrefixSet(contacts, restrictToContactIds, corpus)
    return path.indices.map { index ->
        resolveHopWithPrefixes(
            path,
            index,
            contacts,
            restrictToContactIds,
            relayPresence,
            excludeContactId,
            corpus,
            known,
        )
    }
}

/**
 * Resolves every hop of every history path, sharing one known-prefix set across all of them.
 *
 * [knownPrefixSet] depends on the contacts and the corpus, not on the path being resolved, so
 * building it per row would re-derive the same set once for every history row.
 */
fun resolveMeshCoreHopsForPaths(
    paths: List<List<String>>,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
): List<List<MeshCoreHopResolution>> {
    if (paths.isEmpty()) return emptyList()
    val known = knownPrefixSet(contacts, restrictToContactIds, corpus)
    return paths.map { path ->
        path.indices.map { index ->
            resolveHopWithPrefixes(
                path,
                index,
                contacts,
                restrictToContactIds,
                relayPresence,
                excludeContactId,
                corpus,
                known,
            )
        }
    }
}

/**
 * The returned closure keeps these arguments and resolves whole paths with them. The known-prefix
 * set is built at most once, on the first path that has at least one hop.
 */
fun meshCoreHopResolver(
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
): (List<String>) -> List<MeshCoreHopResolution> {
    val knownPrefixes by lazy { knownPrefixSet(contacts, restrictToContactIds, corpus) }
    return { path ->
        path.indices.map { index ->
            resolveHopWithPrefixes(
                path,
                index,
                contacts,
                restrictToContactIds,
                relayPresence,
                excludeContactId,
                corpus,
                knownPrefixes,
            )
        }
    }
}

/**
 * Example: if the longest corpus code has 4 characters, a key starting ab12cd adds ab and ab12.
 * With an empty corpus the range 2..0 is empty and no prefix is added.
 */
private fun knownPrefixSet(
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
    corpus: MeshCorePathCorpus,
): Set<String> {
    // Prefixes longer than the longest hop code in the corpus can never be matched.
    val maxHopCodeHexLen = corpus.hopCounts.keys.maxOfOrNull { it.length } ?: 0
    val known = HashSet<String>()
    for (contact in contacts) {
        if (contact.protocol != NodeProtocol.MESHCORE) continue
        if (restrictToContactIds != null && contact.id !in restrictToContactIds) continue
        val hex = contact.hexUserId.lowercase()
        // Every whole-byte prefix of the key, up to the longest hop code seen.
        for (hopLenHex in 2..minOf(maxHopCodeHexLen, hex.length) step 2) known.add(hex.take(hopLenHex))
    }
    return known
}

private fun resolveHopWithPrefixes(
    path: List<String>,
    index: Int,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
    relayPresence: Map<String, ContactNetworkPresence>?,
    excludeContactId: String?,
    corpus: MeshCorePathCorpus,
    knownPrefixes: Set<String>,
): MeshCoreHopResolution {
    // An index outside the path, or an empty code, yields an empty hop with no candidates.
    val hopHex = path.getOrNull(index)?.lowercase().orEmpty()
    if (hopHex.isEmpty()) return MeshCoreHopResolution("", emptyList())
    val matching =
        meshCoreContactsMatchingPathByte(
            hopHex,
            contacts,
            restrictToContactIds,
            relayPresence,
            excludeContactId,
        )
    val prev = path.getOrNull(index - 1)?.lowercase()
    val next = path.getOrNull(index + 1)?.lowercase()
    val neighbors = listOfNotNull(prev, next).filter { it.isNotEmpty() }
    val isLastHop = index == path.lastIndex
    // Longer hop codes seen in the corpus that extend this hop
    val hopCounts = corpus.hopCounts.filterKeys { it.length > hopHex.length && it.startsWith(hopHex) }

    val known =
        matching.map { contact ->
            val hex = contact.hexUserId.lowercase()
            // Only extending codes that are a prefix of this contact's key count for it. With hop
            // ab and corpus codes ab12 and ab34, a key ab12ff collects only ab12.
            val covering = hopCounts.keys.filter { hex.startsWith(it) }
            var e = evidence(hopCounts, neighbors, corpus, covering)
            e += 1.0 // floor
            // With no corpus support a contact has evidence 1.0. On the last hop that becomes 2.0
            // for a confirmed neighbor, 0.25 when neighborRank is 2, and stays 1.0 otherwise.
            if (isLastHop) {
                val boost =
                    if (isConfirmedNeighbor(contact, relayPresence)) {
                        LAST_HOP_NEIGHBOR_BOOST
                    } else if (neighborRank(contact, relayPresence) == 2) {
                        LAST_HOP_NON_NEIGHBOR_PENALTY
                    } else {
                        1.0
                    }
                e *= boost
            }
            contact to e
        }

    // Extending codes that equal no known key prefix are credited to the unknown entry rather than
    // to any contact.
    val unmatchedKnown = hopCounts.keys.filter { !namesAKnownNode(knownPrefixes, it) }
    // Counts unattributed codes across the whole corpus, not only those that extend this hop.
    val totalCandidates = corpus.hopCounts.keys.count { !namesAKnownNode(knownPrefixes, it) }
    val uniformPrior = totalCandidates.coerceAtLeast(UNKNOWN_REPEATER_FLOOR)
    // The divisor is 256 raised to the hop's byte count, (length + 1) / 2 by integer division.
    // With 8 unattributed codes and a one-byte hop the prior is 8 / 256 = 0.03125.
    val unknownPrior = uniformPrior.toDouble() / 256.0.pow((hopHex.length + 1) / 2)
    var unknownEvidence = unknownPrior + evidence(hopCounts, neighbors, corpus, unmatchedKnown)

    val total = unknownEvidence + known.sumOf { it.second }
    if (total <= 0) return MeshCoreHopResolution(hopHex.uppercase(), emptyList())
    // Example: one contact with evidence 1.0 and unknown evidence 0.03125 gives a total of 1.03125
    // and an unknown share of about 0.03. That is under UNKNOWN_MIN_SHARE, so the unknown entry is
    // left out.
    val unknownProb = unknownEvidence / total

    // Show an "unknown" entry when no contact matches or it keeps a meaningful share
    val showUnknown = (known.isEmpty()) || unknownProb >= UNKNOWN_MIN_SHARE

    // Use the shortest label width that still tells the matching contacts apart.
    val candidateSources = (matching.map { it.hexUserId.lowercase() })
    // When the placeholder is shown and some contact matches, the width is at least the hop plus
    // two, so the unknown label always ends in "?" characters.
    val width = labelWidth(hopHex, candidateSources, showUnknown)

    val candidates = mutableListOf<MeshCoreHopCandidate>()
    // A label is the first width characters of the key, uppercased. Every probability divides by
    // the same total, so the candidates sum to 1 when the unknown entry is shown and to less when
    // it is left out.
    known.forEach { (contact, ev) ->
        candidates += MeshCoreHopCandidate(contact, contact.hexUserId.take(width).uppercase(), ev / total)
    }
    if (showUnknown) {
        // "?" pads the unknown's displayed prefix to the shared `width`, the same width the known-contact labels use, so all the label prefixes line up.
        val unknownLabel = hopHex.uppercase() + "?".repeat(width - hopHex.length)
        candidates += MeshCoreHopCandidate(null, unknownLabel, unknownProb)
    }
    // Most likely first; on equal probability known contacts come before the unknown entry.
    val sorted = candidates.sortedWith(compareByDescending<MeshCoreHopCandidate> { it.probability }.thenBy { it.isUnknown })
    return MeshCoreHopResolution(hopHex.uppercase(), sorted)
}

/**
 * Rounds to a whole percent, and anything under 1% reads "<1% likely" instead of 0%. For example,
 * 0.004 gives "<1% likely" and 0.675 gives "68% likely".
 */
fun likelihoodLabel(probability: Double): String {
    val pct = probability * 100.0
    return if (pct < 1.0) "<1% likely" else "${pct.roundToInt()}% likely"
}

/**
 * Reads only knownContacts, bestIsUnknown and hopHex from the resolution. The fixed closing
 * sentences explain why one prefix can match several repeaters.
 */
fun meshCoreHopExplanation(resolution: MeshCoreHopResolution): String {
    val n = resolution.knownContacts.size
    val repeaters = if (n == 1) "repeater" else "repeaters"
    val head =
        if (resolution.bestIsUnknown)
            "Path prefix ${resolution.hopHex} matches $n known $repeaters, but the paths this " +
                "node has received point at a repeater we hold no advert for — most likely this hop was none of the ones listed."
        else "Path prefix ${resolution.hopHex} matches $n known $repeaters."
    return "$head MeshCore names repeaters by only the leading bytes of their key, so the path alone " +
        "can't say which one carried this message. The order is what earlier paths say about which " +
        "repeaters route here, and next to whom."
}

// Shortest even width, at least MIN_LABEL_HEX and one byte wider than the hop when a placeholder is shown,
// that makes every known key's label distinct; the search stops at MAX_LABEL_HEX.
private fun labelWidth(hopHex: String, knownHexes: List<String>, withPlaceholder: Boolean): Int {
    // Example: hop ab with a placeholder, keys ab12aa and ab13bb. The width starts at max(2, 4) =
    // 4, and ab12 and ab13 differ, so 4 is returned. For keys ab1234 and ab1299 the width grows to
    // 6.
    var width = maxOf(hopHex.length, MIN_LABEL_HEX)
    if (withPlaceholder && knownHexes.isNotEmpty()) width = maxOf(width, hopHex.length + 2)
    while (width < MAX_LABEL_HEX) {
        val prefixes = knownHexes.map { it.take(width) }
        // Keys that are equal up to MAX_LABEL_HEX never separate, so the loop then stops at that
        // width. A hop longer than MAX_LABEL_HEX skips the loop and keeps the hop's own width.
        if (prefixes.distinct().size >= knownHexes.size) break
        width += 2
    }
    return width
}
