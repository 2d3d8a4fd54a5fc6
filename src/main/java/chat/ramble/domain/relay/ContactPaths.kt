/*
 * Turns raw mesh path observations for one contact into ranked inbound and outbound path
 * candidates, outbound suggestions and trace plans. Hop strings are reduced to lowercase
 * fixed-width tokens with consecutive repeats collapsed. Those normalized lists then serve as
 * grouping keys, graph lookup keys and comparison values. Inbound ranking feeds
 * suggestOutboundPaths, which reverses the top inbound paths and checks each leg against the
 * neighbor graph, falling back to a breadth-first search over that graph. Trace planning widens
 * hops to a fixed byte width through known repeater contacts, then builds a plan whose target and
 * return leg depend on the contact's role.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath

/**
 * Contact-path knowledge: what we hear back from a contact (inbound), what we send over
 * (outbound), outbound suggestions derived from inbound evidence and the neighbor graph,
 * and trace planning for a candidate outbound path.
 */

const val TOP_PATHS_PER_DIRECTION = 3

/** Hop width, in bytes, used when planning a trace. */
const val TRACE_WIDTH_BYTES = 2

/**
 * Used by suggestOutboundPaths: a reversed inbound path whose last sighting is older than this,
 * measured against nowMs, cannot be marked as a better path.
 */
private const val BETTER_PATH_MAX_AGE_MS = 7L * 24 * 60 * 60_000 // 1 week
/**
 * Minimum observationCount an inbound candidate needs before its reversal can be marked as a
 * better path.
 */
private const val BETTER_PATH_MIN_OBSERVATIONS = 3

/** Half-life for inbound-candidate decay: 2 days. */
const val INBOUND_SCORE_HALF_LIFE_MS: Long = 2L * 24 * 60 * 60_000

/**
 * Weight halves once per half-life of age: age 0 gives 1.0, two days gives 0.5, four days gives
 * 0.25. A negative age, from a timestamp after nowMs, is clamped to 0, so a weight never exceeds
 * 1.0.
 */
fun inboundObservationWeight(ageMs: Long, halfLifeMs: Long = INBOUND_SCORE_HALF_LIFE_MS): Double =
    Math.pow(2.0, -ageMs.coerceAtLeast(0L).toDouble() / halfLifeMs)

/**
 * Normalizes a path to 1-byte hops: lowercase, truncated to the first byte, tokens shorter
 * than a byte dropped, consecutive duplicates collapsed.
 */
fun normalizeMeshCorePath(hops: List<String>): List<String> {
    val out = ArrayList<String>(hops.size)
    for (hop in hops) {
        // Only the first two characters are kept, so "AB12" and "ab" both become "ab"; a
        // one-character or empty token is skipped entirely.
        val byte = hop.lowercase().take(2)
        if (byte.length < 2) continue
        // Collapsing compares with the last kept token, so ["ab","c","ab"] yields just ["ab"] once
        // the short token is dropped.
        if (out.lastOrNull() != byte) out.add(byte)
    }
    return out
}

/**
 * Parallel-array variant of [normalizeMeshCorePath] that keeps hop width: the 1-byte list
 * plus, for each collapsed hop, the longest lowercase token seen for it.
 */
fun normalizeMeshCorePathWithWide(hops: List<String>): Pair<List<String>, List<String>> {
    val norm = ArrayList<String>(hops.size)
    val wide = ArrayList<String>(hops.size)
    for (hop in hops) {
        val h = hop.lowercase()
        val byte = h.take(2)
        if (byte.length < 2) continue
        // A new 1-byte slot starts both lists together, keeping norm and wide the same length and
        // aligned by index.
        if (norm.lastOrNull() != byte) {
            norm.add(byte)
            wide.add(h)
        } else if (h.length > wide.last().length) {
            wide[wide.size - 1] = h
        }
    }
    return norm to wide
}

/**
 * [normalizeMeshCorePathWithWide] for MeshCore; for other protocols the hops are only lowercased,
 * empty ones dropped and consecutive duplicates collapsed, so both lists are the same.
 */
fun normalizePathWithWide(hops: List<String>, protocol: NodeProtocol): Pair<List<String>, List<String>> {
    if (protocol == NodeProtocol.MESHCORE) return normalizeMeshCorePathWithWide(hops)
    val norm = ArrayList<String>(hops.size)
    for (hop in hops) {
        val h = hop.lowercase()
        if (h.isNotEmpty() && norm.lastOrNull() != h) norm.add(h)
    }
    return norm to norm
}

/** Element-wise longer-token merge for evidence slots aligned by normalized index. */
fun mergeWide(a: List<String>, b: List<String>): List<String> =
    a.mapIndexed { i, av -> maxOf(av, b.getOrNull(i).orEmpty(), compareBy { it.length }) }

/** Candidate hop width read from the observed hop tokens (shortest token wins), clamped to 1..4 bytes. */
fun nativeWidthBytes(displayHops: List<String>): Int =
    (displayHops.minOfOrNull { it.length / 2 } ?: 1).coerceIn(1, 4)

/**
 * Outbound validation: 1-byte normalization, then for a repeater contact a trailing hop
 * equal to the destination's first byte is dropped, so the path ends before the destination.
 */
fun normalizeOutboundPath(hops: List<String>, contact: Contact): List<String> {
    val normalized = normalizeMeshCorePath(hops)
    if (contact.role != ContactRole.REPEATER) return normalized
    // Only the first byte of the repeater's id is compared; an id shorter than two characters
    // leaves the path unchanged.
    val destByte = contact.hexUserId.lowercase().take(2)
    // Example: with id "CD99" the hops ["ab","cd"] become ["ab"].
    return if (destByte.length == 2 && normalized.lastOrNull() == destByte) normalized.dropLast(1) else normalized
}

/**
 * Inbound candidates: paths group by their 1-byte sequence; each group's score is the sum of
 * 2^(-age/[INBOUND_SCORE_HALF_LIFE_MS]) across every sighting and confirmed trace return.
 * Groups rank by score, then fewer hops, then most recently seen. The group matching the
 * latest inbound path is flagged as current. Widths are recovered from hop evidence across
 * the group (longest seen token per byte slot).
 */
fun rankInboundPaths(
    observations: List<TimestampedPath>,
    latestInbound: List<String>,
    nowMs: Long,
    confirmedReturns: List<ConfirmedTraceObservation> = emptyList(),
): List<ContactPathCandidate> {
    // With neither sightings nor confirmed returns there is nothing to group, so the result is
    // empty.
    if (observations.isEmpty() && confirmedReturns.isEmpty()) return emptyList()

    // Per-key accumulator whose fields fold mutates in place as each sighting or return is added.
    data class Group(
        var score: Double,
        var count: Int,
        var lastSeenMs: Long,
        var observed: Boolean,
        var wide: List<String>,
        var lastConfirmedMs: Long? = null,
        var bestRoundTripMs: Long? = null,
    )

    // An empty latest path maps to null, so no candidate is flagged current.
    val latestKey = normalizeMeshCorePath(latestInbound).ifEmpty { null }
    val groups = LinkedHashMap<List<String>, Group>()

    // Folds one path into its group and returns that group, or null when the path normalizes to no
    // hops so callers can skip it.
    fun fold(hops: List<String>, ts: Long, observed: Boolean): Group? {
        val (key, wide) = normalizeMeshCorePathWithWide(hops)
        if (key.isEmpty()) return null
        val weight = inboundObservationWeight(nowMs - ts)
        // A new group starts at zero score and count, then the also block updates it like any
        // existing group. The first sighting therefore counts once, and its wide tokens merge with
        // themselves.
        return groups.getOrPut(key) { Group(0.0, 0, ts, observed, wide) }.also { g ->
            g.score += weight
            g.count += 1
            // A group is OBSERVED as soon as one direct sighting lands in it; groups fed only by
            // confirmed returns stay TRACE_CONFIRMED.
            g.observed = g.observed || observed
            g.wide = mergeWide(g.wide, wide)
            // lastSeenMs keeps the newest timestamp, including timestamps from confirmed returns.
            if (ts > g.lastSeenMs) g.lastSeenMs = ts
        }
    }
    // Sightings are folded before returns, so their groups come first in the insertion-ordered
    // map; the stable sort keeps that order when all keys tie.
    for (p in observations) fold(p.hops, p.timestampMs, observed = true)
    for (c in confirmedReturns) {
        // A confirmed completion scores like a sighting, so it decays on silence as well.
        val group = fold(c.hops, c.confirmedMs, observed = false) ?: continue
        // Keeps the newest confirmation time for the group.
        group.lastConfirmedMs = group.lastConfirmedMs.let { e -> if (e == null) c.confirmedMs else maxOf(e, c.confirmedMs) }
        // Keeps the smallest round trip seen; returns without one leave it unchanged.
        c.roundTripMs?.let { rtt ->
            if (group.bestRoundTripMs == null || rtt < group.bestRoundTripMs!!) group.bestRoundTripMs = rtt
        }
    }
    // Example: two groups both scoring 1.5 with three and two hops rank the two-hop one first;
    // equal score and length fall back to the newer lastSeenMs. Only the top
    // TOP_PATHS_PER_DIRECTION survive.
    return groups.entries
        .sortedWith(
            compareByDescending<MutableMap.MutableEntry<List<String>, Group>> { it.value.score }
                .thenBy { it.key.size }
                .thenByDescending { it.value.lastSeenMs },
        )
        .take(TOP_PATHS_PER_DIRECTION)
        .map { (hops, g) ->
            ContactPathCandidate(
                direction = PathDirection.INBOUND,
                hops = hops,
                origin = if (g.observed) PathOrigin.OBSERVED else PathOrigin.TRACE_CONFIRMED,
                displayHops = g.wide,
                observationCount = g.count,
                lastSeenMs = g.lastSeenMs,
                lastConfirmedMs = g.lastConfirmedMs,
                bestRoundTripMs = g.bestRoundTripMs,
                isCurrent = hops == latestKey,
            )
        }
}

/**
 * Outbound candidates: the saved path (flagged current) plus trace-confirmed paths, grouped
 * by their 1-byte sequence in input order. Ranked current first, then most recently
 * confirmed, then fastest round trip, then fewer hops.
 */
fun rankOutboundPaths(
    saved: List<String>?,
    confirmed: List<ConfirmedTraceObservation>,
): List<ContactPathCandidate> {
    // The group key is the 1-byte send key; the longest-seen tokens ride in `wide` for display.
    data class Entry(
        var origin: PathOrigin,
        var count: Int,
        var lastConfirmedMs: Long?,
        var bestRoundTripMs: Long?,
        var isCurrent: Boolean,
        var wide: List<String> = emptyList(),
    )
    val entries = LinkedHashMap<List<String>, Entry>() // LinkedHashMap preserves input order.
    // The saved path is grouped under its normalized key even when that key is empty, and it is
    // the only entry created with isCurrent true.
    val sentSpace = saved?.let { normalizeMeshCorePathWithWide(it) }
    // The saved entry starts with count 0. Confirmed traces that normalize to the same key
    // increment it and set its confirmation data, while its origin stays SAVED.
    if (sentSpace != null) entries[sentSpace.first] = Entry(PathOrigin.SAVED, 0, null, null, true).also { it.wide = sentSpace.second }
    for (c in confirmed) {
        val (key, wide) = normalizeMeshCorePathWithWide(c.hops)
        // Confirmed traces that normalize to nothing are skipped.
        if (key.isEmpty()) continue
        // New entries start with this trace's wide tokens, which the merge below then combines
        // with themselves.
        val e = entries.getOrPut(key) { Entry(PathOrigin.TRACE_CONFIRMED, 0, null, null, isCurrent = false).also { it.wide = wide } }
        e.count += 1
        e.wide = mergeWide(e.wide, wide)
        // Keeps the newest confirmation time.
        c.confirmedMs.let { at -> e.lastConfirmedMs = e.lastConfirmedMs.let { prev -> if (prev == null) at else maxOf(prev, at) } }
        // Keeps the fastest round trip; a missing round trip leaves it unchanged.
        c.roundTripMs?.let { rtt -> if (e.bestRoundTripMs == null || rtt < e.bestRoundTripMs!!) e.bestRoundTripMs = rtt }
    }
    // The saved entry, when present, always sorts first. Null confirmation times map to
    // Long.MIN_VALUE and null round trips to Long.MAX_VALUE, so entries lacking them sort after
    // those that have them.
    return entries.entries
        .sortedWith(
            compareByDescending<MutableMap.MutableEntry<List<String>, Entry>> { it.value.isCurrent }
                .thenByDescending { it.value.lastConfirmedMs ?: Long.MIN_VALUE }
                .thenBy { it.value.bestRoundTripMs ?: Long.MAX_VALUE }
                .thenBy { it.key.size },
        )
        .take(TOP_PATHS_PER_DIRECTION)
        .map { (hops, e) ->
            ContactPathCandidate(
                direction = PathDirection.OUTBOUND,
                hops = hops,
                origin = e.origin,
                displayHops = e.wide,
                observationCount = e.count,
                lastConfirmedMs = e.lastConfirmedMs,
                bestRoundTripMs = e.bestRoundTripMs,
                isCurrent = e.isCurrent,
            )
        }
}

/**
 * Directional support for a candidate send chain: the WEAKEST adjacent-edge observation
 * count, so a chain is only as supported as its least-heard leg. Null when the chain has
 * no edges to check.
 */
internal fun directionSupport(chain: List<String>, graph: NeighborGraph): Int? {
    // A chain of zero or one hop has no adjacent pair to check.
    if (chain.size < 2) return null
    // Counts are keyed "from>to" on first bytes, so edges whose full ids differ but share both
    // first bytes are summed together.
    val edgeCounts = HashMap<String, Int>()
    for (edge in graph.edges) {
        val from = edge.fromHex.lowercase().take(2)
        val to = edge.toHex.lowercase()
        edgeCounts["$from>${to.take(2)}"] = (edgeCounts["$from>${to.take(2)}"] ?: 0) + edge.observationCount
    }
    // Takes the minimum over consecutive legs, and a leg with no edge counts 0. Example: chain
    // [aa,bb,cc] with aa>bb heard 5 times and bb>cc twice gives 2. Chain entries must already be
    // lowercase 1-byte tokens to match the keys.
    return (0 until chain.size - 1)
        .map { i -> edgeCounts["${chain[i]}>${chain[i + 1]}"] ?: 0 }
        .fold(Int.MAX_VALUE) { acc, c -> if (c < acc) c else acc }
}

/**
 * Outbound suggestions derived from inbound evidence. Two passes:
 *
 *  1. **Reverse of inbound** — the reversed hop list of each inbound candidate that isn't
 *     already a known outbound path. A reversal strictly shorter than the saved path, seen
 *     often enough and recently enough, is marked as a better path.
 *  2. **Graph synthesis fallback** — only when pass 1 yields fewer than 2: the shortest
 *     `self -> contact` route through the neighbor graph.
 */
fun suggestOutboundPaths(
    inboundTop: List<ContactPathCandidate>,
    outboundKnown: List<ContactPathCandidate>,
    graph: NeighborGraph,
    selfHex: String?,
    contactHex: String,
    nowMs: Long,
): List<ContactPathCandidate> {
    // Null when contactHex has fewer than two characters; reversals then get no destination leg
    // and the graph fallback is skipped.
    val destByte = contactHex.lowercase().take(2).takeIf { it.length == 2 }
    // The saved outbound path, if any, is the baseline a reversal must beat.
    val currentOutbound = outboundKnown.firstOrNull { it.origin == PathOrigin.SAVED }?.hops
    val knownKeys = outboundKnown.map { it.hops }.toHashSet()
    val out = ArrayList<ContactPathCandidate>()

    for (candidate in inboundTop) {
        val reversed = candidate.hops.reversed()
        // Reversals that match an already known outbound key are not suggested again.
        if (reversed.isEmpty() || reversed in knownKeys) continue
        // Appending the destination byte lets directionSupport check the final leg into the
        // contact as well.
        val full = if (destByte != null) reversed + destByte else reversed
        // Example: a saved path of three hops and a reversal of two, seen 3 times and last 6 days
        // before nowMs, gives SUGGESTED_BETTER. The same path last seen 8 days ago, or seen only
        // twice, stays SUGGESTED_REVERSED_INBOUND.
        val better = currentOutbound != null && reversed != currentOutbound &&
            reversed.size < currentOutbound.size &&
            candidate.observationCount >= BETTER_PATH_MIN_OBSERVATIONS &&
            candidate.lastSeenMs != null && nowMs - candidate.lastSeenMs <= BETTER_PATH_MAX_AGE_MS
        out.add(
            ContactPathCandidate(
                direction = PathDirection.OUTBOUND,
                hops = reversed,
                origin = if (better) PathOrigin.SUGGESTED_BETTER else PathOrigin.SUGGESTED_REVERSED_INBOUND,
                displayHops = candidate.displayHops.reversed(),
                observationCount = candidate.observationCount,
                lastSeenMs = candidate.lastSeenMs,
                directionSupport = directionSupport(full, graph),
            ),
        )
    }
    // Better paths lead; more direction support breaks ties; then fewer hops.
    out.sortWith(
        compareByDescending<ContactPathCandidate> { it.origin == PathOrigin.SUGGESTED_BETTER }
            .thenByDescending { it.directionSupport ?: -1 }
            .thenBy { it.hops.size },
    )

    // Fallback: graph synthesis — only when pass 1 found fewer than 2, and only a path
    // that is neither known nor already suggested.
    if (out.size < 2 && selfHex != null && destByte != null) {
        // Returns the hops strictly between self and destination, or null.
        val synthesized = synthesizeOutboundFromGraph(graph, selfHex, destByte)
        if (synthesized != null && synthesized !in knownKeys &&
            out.none { it.hops == synthesized }
        ) {
            // Support is checked over the full chain with self and destination added back, since
            // the synthesized hops exclude both ends.
            out.add(
                ContactPathCandidate(
                    direction = PathDirection.OUTBOUND,
                    hops = synthesized,
                    origin = PathOrigin.SUGGESTED_GRAPH,
                    directionSupport = directionSupport(
                        listOf(selfHex.lowercase().take(2)) + synthesized + destByte,
                        graph,
                    ),
                ),
            )
        }
    }
    // Pass 1 can add one suggestion per inbound candidate, so the list is cut to
    // MAX_PATH_SUGGESTIONS here.
    return out.take(MAX_PATH_SUGGESTIONS)
}

/**
 * BFS through one-byte neighbor links from self to the destination byte; the path is the
 * hops strictly between them. Null when unreachable within the depth cap or when there
 * are no hops in between.
 */
private fun synthesizeOutboundFromGraph(
    graph: NeighborGraph,
    selfHex: String,
    destByte: String,
): List<String>? {
    // A self id shorter than two characters gives no start node.
    val selfByte = selfHex.lowercase().take(2).takeIf { it.length == 2 } ?: return null
    // A destination sharing self's first byte cannot be told apart from self, so no route is
    // searched.
    if (graph.isEmpty || selfByte == destByte) return null
    // Adjacency is directed from fromHex to toHex; LinkedHashSet keeps each node's neighbor order
    // stable.
    val adjacency = HashMap<String, MutableSet<String>>() // from byte -> to bytes
    for (edge in graph.edges) {
        val a = edge.fromHex.lowercase().take(2)
        val b = edge.toHex.lowercase().take(2)
        // Self-loops and ids shorter than a byte are skipped.
        if (a.length < 2 || b.length < 2 || a == b) continue
        adjacency.getOrPut(a) { LinkedHashSet() }.add(b)
    }
    val parent = HashMap<String, String>()
    var frontier = setOf(selfByte)
    val visited = hashSetOf(selfByte)
    // Each round expands one BFS level, so the destination can be at most SUGGEST_GRAPH_MAX_DEPTH
    // edges away. Because repeat is inline, the returns inside it exit the whole function.
    repeat(SUGGEST_GRAPH_MAX_DEPTH) {
        if (frontier.isEmpty()) return null
        val next = HashSet<String>()
        for (node in frontier) {
            for (to in adjacency[node] ?: emptySet()) {
                // visited.add is true only on first discovery, so each node keeps the parent from
                // the shallowest level that reached it.
                if (visited.add(to)) {
                    parent[to] = node
                    // The destination is recognized while its parent's level is being expanded,
                    // before it would be queued.
                    if (to == destByte) {
                        val hops = ArrayList<String>()
                        var cur = parent[to]
                        // Walks parents back from the destination's parent and stops at self, so
                        // neither endpoint is included.
                        while (cur != null && cur != selfByte) {
                            hops.add(cur)
                            cur = parent[cur]
                        }
                        // Example: edges aa>bb and bb>cc with self aa and destination cc give
                        // [bb]. A destination adjacent to self yields an empty list, returned as
                        // null.
                        return hops.asReversed().toList().ifEmpty { null }
                    }
                    next.add(to)
                }
            }
        }
        frontier = next
    }
    return null
}

/** Graph synthesis explores at most this many BFS levels from self. */
private const val SUGGEST_GRAPH_MAX_DEPTH = 4

/** At most this many outbound suggestions per call. */
const val MAX_PATH_SUGGESTIONS = 2

/**
 * Default trace plan for a contact: both paths widened to [TRACE_WIDTH_BYTES], using the
 * first available return-leg choice. Null when the outbound path can't be widened or no
 * plan can be built.
 */
fun defaultTracePlanFor(
    contact: Contact,
    outboundPath: List<String>,
    inboundPath: List<String>,
    contacts: List<Contact>,
): TracePlan? {
    // If any outbound hop cannot be widened, the plan is aborted.
    val outbound = widenPathHops(outboundPath, TRACE_WIDTH_BYTES, contacts) ?: return null
    // An inbound path that cannot be widened becomes empty, which makes the KNOWN_INBOUND choice
    // fail and leaves only the reverse choice.
    val inbound = widenPathHops(inboundPath, TRACE_WIDTH_BYTES, contacts) ?: emptyList()
    // The first choice is KNOWN_INBOUND when it produces a distinct plan, otherwise
    // REVERSE_OF_OUTBOUND.
    val choice = availableReturnLegChoices(outbound, contact, inbound, TRACE_WIDTH_BYTES).firstOrNull() ?: return null
    return buildTracePlan(outbound, contact, inbound, choice, TRACE_WIDTH_BYTES)
}

/**
 * Return-leg choices that yield a plan: the reverse of the outbound path always, and the
 * known inbound path first when it yields a different plan. Empty when no plan is possible.
 */
fun availableReturnLegChoices(
    candidateOutbound: List<String>,
    contact: Contact,
    inboundPath: List<String>,
    widthBytes: Int = 1,
): List<ReturnLegChoice> {
    // If the reverse choice cannot build a plan, the known inbound choice is not tried.
    val reversePlan = buildTracePlan(candidateOutbound, contact, inboundPath, ReturnLegChoice.REVERSE_OF_OUTBOUND, widthBytes)
        ?: return emptyList()
    val knownPlan = buildTracePlan(candidateOutbound, contact, inboundPath, ReturnLegChoice.KNOWN_INBOUND, widthBytes)
    // The known inbound choice is listed first only when its plan differs from the reverse plan,
    // so identical plans are not offered twice.
    return if (knownPlan != null && knownPlan != reversePlan) {
        listOf(ReturnLegChoice.KNOWN_INBOUND, ReturnLegChoice.REVERSE_OF_OUTBOUND)
    } else {
        listOf(ReturnLegChoice.REVERSE_OF_OUTBOUND)
    }
}

/**
 * Builds a trace plan at the given hop width. For a repeater the target is its own id
 * prefix (a trailing copy is dropped from the outbound leg); otherwise the last outbound
 * hop is the target. The return leg is either the reversed outbound leg or the known
 * inbound path, which must start at the target unless the contact is a repeater.
 */
fun buildTracePlan(
    candidateOutbound: List<String>,
    contact: Contact,
    inboundPath: List<String>,
    choice: ReturnLegChoice,
    widthBytes: Int = 1,
): TracePlan? {
    // Hop width is counted in hex characters, two per byte.
    val widthChars = widthBytes * 2
    var outbound = normalizeMeshCorePathAtWidth(candidateOutbound, widthChars) ?: return null
    // The inbound path is normalized only for KNOWN_INBOUND, so a short inbound hop cannot block
    // the reverse choice.
    val knownInbound = if (choice == ReturnLegChoice.KNOWN_INBOUND) {
        normalizeMeshCorePathAtWidth(inboundPath, widthChars) ?: return null
    } else {
        emptyList()
    }
    val isRepeater = contact.role == ContactRole.REPEATER
    val target: String
    if (isRepeater) {
        // Example: repeater id "ABCD1234" at width 2 gives target "abcd"; outbound [1111, abcd]
        // becomes [1111], while [1111] stays as is. An id shorter than the width gives no plan.
        target = contact.hexUserId.lowercase().take(widthChars).takeIf { it.length == widthChars } ?: return null
        if (outbound.lastOrNull() == target) outbound = outbound.dropLast(1)
    } else {
        // A non-repeater needs at least one hop to serve as the target.
        if (outbound.isEmpty()) return null
        // Example: outbound [1111,2222,3333] gives target 3333 and outbound leg [1111,2222], whose
        // reverse return leg is [2222,1111].
        target = outbound.last()
        outbound = outbound.dropLast(1)
    }
    val returnLeg = when (choice) {
        ReturnLegChoice.REVERSE_OF_OUTBOUND -> outbound.asReversed().toList()
        ReturnLegChoice.KNOWN_INBOUND -> {
            if (knownInbound.isEmpty()) return null
            // A known inbound path that starts at the target drops it, e.g. [3333,2222,1111] gives
            // return leg [2222,1111].
            if (knownInbound.first() == target) {
                knownInbound.drop(1)
            } else if (isRepeater) {
                knownInbound
            } else {
                return null
            }
        }
    }
    return TracePlan(outbound, target, returnLeg, widthBytes)
}

/**
 * Normalizes hops to exactly [widthChars] characters, collapsing consecutive duplicates.
 * Null when any hop is shorter than the width.
 */
private fun normalizeMeshCorePathAtWidth(hops: List<String>, widthChars: Int): List<String>? {
    val out = ArrayList<String>(hops.size)
    for (hop in hops) {
        val h = hop.lowercase()
        // Unlike normalizeMeshCorePath, a short hop fails the whole path rather than being
        // skipped; an empty input gives an empty list, not null.
        if (h.length < widthChars) return null
        val token = h.take(widthChars)
        if (out.lastOrNull() != token) out.add(token)
    }
    return out
}

/**
 * Widens each hop to [widthBytes]: hops already wide enough are truncated; shorter hops
 * resolve through the single MeshCore repeater contact whose id starts with them. Null
 * when any short hop matches no repeater or more than one.
 */
fun widenPathHops(hops: List<String>, widthBytes: Int, contacts: List<Contact>): List<String>? {
    val widthChars = widthBytes * 2
    return hops.map { hop ->
        val h = hop.lowercase()
        // Hops that are long enough are truncated without checking any contact.
        if (h.length >= widthChars) {
            h.take(widthChars)
        } else {
            // Only MeshCore repeaters with ids at least the target width are candidates. distinct
            // merges contacts whose ids share the same widened prefix, and take(2) stops once
            // ambiguity is certain.
            val matches = contacts.asSequence()
                .filter {
                    it.protocol == NodeProtocol.MESHCORE && it.role == ContactRole.REPEATER &&
                        it.hexUserId.length >= widthChars && it.hexUserId.lowercase().startsWith(h)
                }
                .map { it.hexUserId.lowercase().take(widthChars) }
                .distinct()
                .take(2)
                .toList()
            // Zero or two matches return null from widenPathHops itself, since map is inline.
            // Example: hop "ab" against repeaters "ABCD…" and "ABEF…" yields two prefixes and
            // fails. An empty hop matches every eligible repeater.
            if (matches.size != 1) return null
            matches[0]
        }
    }
}

/**
 * Resolves each display hop at [widthBytes]: wide-enough hops resolve directly; shorter
 * hops keep the resolution candidates whose contact id starts with them and resolve only
 * when exactly one remains.
 */
fun resolveHopsAtWidth(
    displayHops: List<String>,
    widthBytes: Int,
    resolutions: List<MeshCoreHopResolution>,
): List<WidthHop> {
    val widthChars = widthBytes * 2
    // Indexing keeps each display hop aligned with the resolution at the same position.
    return displayHops.mapIndexed { i, hop ->
        val h = hop.lowercase()
        if (h.length >= widthChars) {
            // Hops that are long enough resolve by truncation and carry no candidates.
            WidthHop(h, h.take(widthChars), emptyList())
        } else {
            // A missing resolution at this index leaves no candidates, so the hop stays
            // unresolved.
            val matches = resolutions.getOrNull(i)?.candidates.orEmpty().filter { candidate ->
                val hex = candidate.contact?.hexUserId?.lowercase()
                hex != null && hex.length >= widthChars && hex.startsWith(h)
            }
            // singleOrNull leaves the hop unresolved for zero or several matches. Unlike
            // widenPathHops, candidates sharing one prefix are not merged, so two of them still
            // block resolution.
            val resolved = matches.singleOrNull()?.contact?.hexUserId?.lowercase()?.take(widthChars)
            WidthHop(h, resolved, matches)
        }
    }
}
