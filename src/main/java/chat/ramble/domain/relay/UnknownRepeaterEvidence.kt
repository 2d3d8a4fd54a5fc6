/*
 * Summarises what stored inbound MeshCore paths and outgoing trace records show about a repeater
 * known only by a hex prefix. The inbound paths build a path corpus, and MeshCoreHopIdentity uses
 * it to widen short hops to longer identities. For each path, the last hop that matches the prefix
 * gives neighbour counts, direct hearings, hop widths and a tail route. The tail routes are then
 * paired with trace plans and their latest trace answers, ranked, and cut to a limit.
 * unknownRepeaterPrefixForHop uses the same corpus resolution to choose a display prefix for one
 * hop.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.UnknownRepeaterRef
import java.util.Locale

/**
 * The prefix to show for the hop at [index] of [path]. A hop shorter than 2 bytes is replaced by
 * the corpus's longer identity for it, unless that identity is missing, still short, or already
 * names a MeshCore contact.
 */
fun unknownRepeaterPrefixForHop(
    path: List<String>,
    index: Int,
    corpus: MeshCorePathCorpus,
    contacts: List<Contact>,
): String {
    // Lowercased so that comparisons with corpus hops and contact hex ignore case.
    val hops = path.map { it.lowercase(Locale.ROOT) }
    // An index outside the path gives an empty string, not an error.
    val hop = hops.getOrNull(index) ?: return ""
    // Hops are hex: 2 characters per byte.
    if (hop.length >= 4) return hop
    // A path with a hop shorter than one byte is not resolved.
    if (hops.any { it.length < 2 }) return hop
    // The whole lowercased path is resolved and then indexed at the same position; a missing entry
    // falls back to the raw hop.
    val narrowed = MeshCoreHopIdentity(corpus).resolve(hops).getOrNull(index) ?: return hop
    // A resolved form still under 2 bytes adds nothing over the raw hop.
    if (narrowed.length < 4) return hop
    // Example: hop "a3" resolves to "a3f1"; if a MeshCore contact's hexUserId starts with "a3f1",
    // the raw "a3" is kept, otherwise "a3f1" is returned.
    return if (
        contacts
            .filter { it.protocol == NodeProtocol.MESHCORE }
            .any { it.hexUserId.lowercase(Locale.ROOT).startsWith(narrowed) }
    ) {
        hop
    } else {
        narrowed
    }
}

/**
 * Everything the stored inbound paths and traces show about the repeater that [ref] names by prefix.
 *
 * @param ref the hop to summarise, matched against inbound hop prefixes.
 * @param restrictToContactIds when set, only these contacts may claim a hop.
 * @param maxRoutes the most routes kept.
 */
fun buildUnknownRepeaterSummary(
    ref: UnknownRepeaterRef,
    inbound: List<PathLinkObservation>,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
    traceRecords: List<ActivityRecord>,
    maxRoutes: Int = 8,
): UnknownRepeaterSummary {
    // Hops are hex: 2 characters per byte.
    val prefix = ref.prefix.lowercase(Locale.ROOT)
    // The first byte alone lets paths with no candidate hop be skipped cheaply.
    val shortPrefix = prefix.take(2)
    val repeaters = contacts.filter { it.protocol == NodeProtocol.MESHCORE }
    val eligible =
        restrictToContactIds?.let { ids -> repeaters.filter { it.id in ids } } ?: repeaters
    // Only inbound observations feed both the corpus and the counts, so resolution and tallies
    // agree.
    val relevant = inbound.filter { it.direction == PathDirection.INBOUND }
    val corpus = buildMeshCorePathCorpus(relevant.map { it.hops })
    val identity = MeshCoreHopIdentity(corpus)

    // Insertion order is kept, so routes that tie on every sort key stay in first-seen order.
    val routes = linkedMapOf<String, Tail>()
    var paths = 0
    val receivers = mutableSetOf<String>()
    val hopBytes = mutableSetOf<Int>()
    val before = mutableMapOf<String, Int>()
    val after = mutableMapOf<String, Int>()
    // Paths on which this repeater was the last hop.
    var directHearings = 0
    // Counts, per shorter hop, the matching paths on which the prefix extends that hop;
    // narrowerCounts counts those where it was accepted.
    val referenceCounts = hashMapOf<String, Int>()
    val narrowerCounts = mutableMapOf<String, Int>()
    var firstSeen: Long? = null
    var lastSeen: Long? = null

    for (observation in relevant) {
        val hops = observation.hops.map { it.lowercase(Locale.ROOT) }
        // Hops under one byte are dropped, so matches index longHops and resolved, not the raw
        // path.
        val longHops = hops.filter { it.length >= 2 }
        if (longHops.none { it.startsWith(shortPrefix) }) continue
        val resolved = identity.resolve(longHops)
        val matches =
            longHops.indices.filter { i ->
                val hop = longHops[i]
                // Shorter hops that this prefix extends.
                if (hop.length < prefix.length && prefix.startsWith(hop)) {
                    referenceCounts[hop] = (referenceCounts[hop] ?: 0) + 1
                }
                // Example for the last branch: prefix "a3f1c0", hop "a3" resolved to "a3f1"
                // matches only if no corpus hop like "a3f1d2" exists and no eligible contact
                // starts with "a3f1".
                val matched =
                    when {
                        // A 1-byte prefix matches only hops the corpus could not widen.
                        prefix.length < 4 -> hop == prefix && resolved[i].length < 4
                        hop.length >= prefix.length -> hop.startsWith(prefix)
                        else -> {
                            val answer = resolved[i]
                            // A shorter hop counts when its resolved identity leads to this prefix,
                            // no other heard hop rivals it, and no eligible contact claims it.
                            val reachable =
                                answer.length >= 4 &&
                                    prefix.startsWith(answer) &&
                                    noRivalUnder(corpus, prefix, answer) &&
                                    !claimed(eligible, answer)
                            if (reachable) {
                                narrowerCounts[hop] = (narrowerCounts[hop] ?: 0) + 1
                            }
                            reachable
                        }
                    }
                // Every matching hop records its byte width, so a single path can add more than
                // one width.
                if (matched) hopBytes.add(hop.length / 2)
                matched
            }
        if (matches.isEmpty()) continue
        // When the prefix matches several hops, the one nearest the end of the path is used.
        val i = matches.last()
        paths += 1
        receivers.add(observation.contactId)
        firstSeen = minOf(firstSeen ?: observation.timestampMs, observation.timestampMs)
        lastSeen = maxOf(lastSeen ?: observation.timestampMs, observation.timestampMs)
        // Neighbours are keyed by their resolved form, which may still be a 1-byte hop.
        if (i > 0) before[resolved[i - 1]] = (before[resolved[i - 1]] ?: 0) + 1
        // A match on the final hop has no following neighbour and counts as a direct hearing
        // instead.
        if (i == longHops.lastIndex) {
            directHearings += 1
        } else {
            after[resolved[i + 1]] = (after[resolved[i + 1]] ?: 0) + 1
        }
        // The hops after the matched one form the route.
        val tail = longHops.subList(i + 1, longHops.size)
        // tailResolved aligns with tail because both are cut at the same index.
        val tailResolved = resolved.subList(i + 1, resolved.size)
        // Each tail hop at 2 bytes: the corpus identity where it reaches that, otherwise the
        // hop widened against the known MeshCore contacts.
        val widened =
            tail.indices.map { k ->
                tailResolved[k].takeIf { it.length >= 4 }
                    ?: widenPathHops(listOf(tail[k]), 2, repeaters)?.single()
            }
        // Each hop contributes its widened form, or its raw bytes when it could not be widened; a
        // path matched at its last hop gives an empty key.
        val key = widened.indices.joinToString(">") { widened[it] ?: tail[it] }
        // A new route starts at count 0 with this observation's time, then is incremented just
        // below.
        val route = routes.getOrPut(key) { Tail(widened, tail, 0, observation.timestampMs) }
        route.count += 1
        route.lastSeen = maxOf(route.lastSeen, observation.timestampMs)
    }

    // A null trace contact means no trace target exists; routes are then dropped and the blocker
    // explains why.
    val contact = ref.traceContact()
    val traces =
        // Newest first, so each route takes its latest trace.
        traceRecords
            .filter { it.isOutgoing && it.roundTripMs != null }
            .sortedByDescending { it.timestampMs }
            .mapNotNull { record -> PathTestMeta.fromJson(record.payloadJson)?.let { it to record } }
    // Routes that have a plan come first, then higher counts, then more recent ones, then shorter
    // tails; only maxRoutes are kept.
    val found =
        routes.entries.map { (key, route) ->
            // The first hop that could not be widened, or -1.
            val gap = route.widened.indexOf(null)
            val known = route.widened.filterNotNull()
            val plan =
                if (gap < 0 && contact != null) {
                    // A plan is built only when every tail hop was widened; the known hops are
                    // passed once reversed and once in order.
                    defaultTracePlanFor(contact, known.asReversed(), known, repeaters)
                } else {
                    null
                }
            val reason =
                when {
                    contact == null -> null
                    gap >= 0 ->
                        "Hop ${route.raw[gap].uppercase(Locale.ROOT)} is 1 byte and could be several repeaters."
                    plan == null -> "No trace can be built over this route."
                    else -> null
                }
            // Traces are sorted newest first, so firstOrNull returns the latest trace whose
            // outbound leg and target match the plan.
            val atRoute =
                plan?.let { p ->
                    traces.firstOrNull { (meta, _) -> meta.candidateOutbound == p.outLeg && meta.targetHex == p.targetHex }
                }
            UnknownRepeaterRoute(
                id = key.ifEmpty { ROUTE_ID_DIRECT },
                tail = route.widened.mapIndexed { k, identified -> identified ?: route.raw[k] },
                count = route.count,
                lastSeenMs = route.lastSeen,
                plan = plan,
                problem = reason,
                lastAnswered = atRoute?.let { (_, record) -> TraceAnswer(record.timestampMs, record.roundTripMs!!) },
            )
        }.sortedWith(
            compareByDescending<UnknownRepeaterRoute> { it.plan != null }
                .thenByDescending { it.count }
                .thenByDescending { it.lastSeenMs }
                .thenBy { it.tail.size },
        ).take(maxRoutes)

    // How often each longer hop under the prefix was seen in the corpus.
    val extensions =
        buildMap {
            // Example: with prefix "a3", corpus hops "a3f1c0" seen 3 times and "a3f1" seen 2 times
            // both floor to "a3f1", giving 5. The hop "a3" itself is skipped because it is not
            // longer than the prefix.
            corpus.hopCounts.forEach { (hop, count) ->
                val lower = hop.lowercase(Locale.ROOT)
                if (lower.length > prefix.length && lower.startsWith(prefix)) {
                    // A 1-byte prefix groups them at 2 bytes.
                    val floored = if (prefix.length < 4) lower.take(4) else lower
                    put(floored, (get(floored) ?: 0) + count)
                }
            }
        }

    // Shorter forms are listed first.
    val narrowerForms =
        referenceCounts.keys.sortedBy { it.length }.map { hop ->
            NarrowerForm(hop, referenceCounts[hop] ?: 0, narrowerCounts[hop] ?: 0)
        }

    return UnknownRepeaterSummary(
        sightingCount = paths,
        senderCount = receivers.size,
        firstSeenMs = firstSeen,
        lastSeenMs = lastSeen,
        widthsSeen = hopBytes.sorted(),
        directCount = directHearings,
        routes = if (contact == null) emptyList() else found,
        upstream = sortedHopCounts(before),
        downstream = sortedHopCounts(after),
        widerForms = sortedHopCounts(extensions),
        narrowerForms = narrowerForms,
        possibleMatches = eligible.filter { it.role == ContactRole.REPEATER && it.hexUserId.lowercase(Locale.ROOT).startsWith(ref.traceTargetHex ?: prefix) }.sortedBy { it.displayName.lowercase(Locale.ROOT) },
        // Names for every hop shown in the routes and the neighbour counts.
        hopResolutions =
            run {
                // The labelled hops are the route tails plus the before and after neighbours,
                // without duplicates.
                val keys =
                    (found.flatMap { it.tail } + sortedHopCounts(before).map { it.hex } +
                        sortedHopCounts(after).map { it.hex }).distinct()
                if (keys.isEmpty()) {
                    emptyMap()
                } else {
                    // Each key is resolved as a single-hop path against the same corpus and
                    // contact restriction as the summary.
                    val resolved =
                        resolveMeshCoreHopsForPaths(
                            keys.map { listOf(it) },
                            repeaters,
                            restrictToContactIds,
                            corpus = corpus,
                        )
                    // zip pairs labels by position, so it relies on exactly one result per
                    // single-hop path.
                    keys.zip(resolved).associate { (hex, hops) -> hex to hops.single() }
                }
            },
        untraceableReason =
            when {
                // 1 shl 8 is 256, the number of values one byte can take.
                contact == null ->
                    "A 1-byte prefix names about 1 in ${1 shl 8} repeaters. A trace needs 2 bytes."
                found.isEmpty() ->
                    "No stored path through this repeater reached your node, so no route to it is known."
                found.none { it.plan != null } ->
                    "Every known route to this repeater has a hop that cannot be named at 2 bytes."
                else -> null
            },
    )
}

/**
 * Route id used for an empty tail, when the repeater was the last hop.
 */
private const val ROUTE_ID_DIRECT = "direct"

/**
 * Mutable accumulator for one route key; count and lastSeen grow as further observations share the
 * key.
 */
private class Tail(
    /** One per hop: the hop at 2 bytes, or null where it could not be widened. */
    val widened: List<String?>,
    /** One per widened hop: the bytes the inbound path recorded. */
    val raw: List<String>,
    var count: Int,
    var lastSeen: Long,
)

/**
 * Whether no hop in the corpus, at least as long as [prefix], starts with [answer] without also
 * starting with [prefix].
 */
private fun noRivalUnder(
    corpus: MeshCorePathCorpus,
    prefix: String,
    answer: String,
): Boolean =
    corpus.hopCounts.keys.none {
        val hop = it.lowercase(Locale.ROOT)
        /**
         * Example: prefix "a3f1c0" and answer "a3f1" have a rival when the corpus holds "a3f1d2",
         * which fits the answer but not the prefix.
         */
        hop.length >= prefix.length && hop.startsWith(answer) && !hop.startsWith(prefix)
    }

/** Whether an eligible contact sits under [prefix]. */
private fun claimed(
    eligible: List<Contact>,
    prefix: String,
): Boolean = eligible.any { it.hexUserId.lowercase(Locale.ROOT).startsWith(prefix) }

/**
 * Ordered by count descending, then hex ascending, so equal counts always appear in the same
 * order.
 */
private fun sortedHopCounts(counts: Map<String, Int>): List<HopCount> =
    counts.entries
        .map { HopCount(it.key, it.value) }
        .sortedWith(compareByDescending<HopCount> { it.count }.thenBy { it.hex })
