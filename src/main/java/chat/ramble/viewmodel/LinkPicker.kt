/*
 * Builds the link picker that proposes which contacts may be the same radio as a subject contact.
 * Candidates are filtered, then scored two ways: rare long-name tokens they share with the subject
 * (inverse document frequency) and first relay hops that both the subject and the candidate have
 * been heard through. The two signals are combined into a match kind and a score. That result
 * splits the candidates into sorted suggestions and a name-sorted list of everyone else. joinNames
 * turns a name list into a short phrase.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.InboundRoute
import chat.ramble.domain.model.NodeProtocol
import kotlin.math.ln

// Display-name similarity: shared long-name tokens, weighted by inverse
// document frequency, so tokens shared by many contacts count for less
// than rare ones. Stopwords only ever count as weak tokens.
val NAME_STOPWORDS = setOf(
    "meshtastic", "meshcore", "mesh", "aprs", "repeater", "repeat",
    "rpt", "rptr", "relay", "router", "node", "client", "companion",
    "base", "home", "mobile", "portable", "solar", "roof", "tower",
    "station", "room", "server", "bot", "tracker", "beacon", "test",
    "testing", "dev", "the", "and", "net", "com", "org",
    "heltec", "rak", "wismesh", "tbeam", "techo", "tdeck", "deck",
    "t114", "pocket", "lilygo", "seeed", "thinknode", "xiao",
)

/**
 * Multiplies a token's IDF, so a weak token adds a quarter of what a strong one would and never
 * sets the strong flag by itself.
 */
const val WEAK_TOKEN_WEIGHT = 0.25   // stopword hit, or freq > the weak floor

/** Auto-suggest knobs:
 *
 *  - weak-token floor: tokens shared by more contacts than this are
 *    weak (floor = max(40, population/50))
 *  - graph evidence only counts bridges seen by 2..GRAPH_MAX_FAN_IN
 *    contacts; busier ones are hubs
 *  - graph-only: score ≥ threshold, hard limit, then the right pane */
const val GRAPH_MIN_SCORE = 0.25
/**
 * At most this many graph-only candidates are kept as suggestions; the rest go to the other list.
 */
const val GRAPH_ONLY_LIMIT = 10
/**
 * A bridge heard by more contacts than this adds nothing to the graph score.
 */
const val GRAPH_MAX_FAN_IN = 12
/**
 * In a BOTH match the graph score is multiplied by this before adding the name score: name 3.9
 * plus graph 1.0 gives 7.9.
 */
const val GRAPH_SCORE_WEIGHT_IN_BOTH = 4.0

/**
 * For 3000 contacts the floor is 60; below 2000 it stays at 40.
 */
fun weakTokenFloor(contactCount: Int): Int = maxOf(40, contactCount / 50)

/** Tokens of the contact's long name: runs of letters and digits, at
 *  least three characters long (two if they contain a non-ASCII
 *  character), not all digits and not the contact's own hex suffix. */
fun linkNameTokens(contact: Contact): Set<String> {
    val tokens = HashSet<String>()
    // the last four hex digits of this contact's own id
    val hex = contact.hexUserId.takeLast(4).lowercase()
    // Applies the length, digit and own-suffix rules to one word, then adds it along with any form
    // with its trailing digits removed.
    fun add(word: String) {
        val lower = word.lowercase()
        // Non-ASCII words may be two characters long; ASCII words need three, so "v3" is dropped.
        val minLength = if (lower.any { it > '\u007f' }) 2 else 3
        if (lower.length < minLength) return
        if (lower.all(Char::isDigit)) return
        if (lower == hex) return
        tokens.add(lower)
        // a trailing counter ("Heltec V3 2") also yields the bare name
        val stripped = lower.trimEnd(Char::isDigit)
        // "Alpha7" adds both "alpha7" and "alpha"; a stripped form shorter than three characters
        // is skipped.
        if (stripped != lower && stripped.length >= 3) tokens.add(stripped)
    }
    val current = StringBuilder()
    // Splits on every non letter-or-digit character; a null long name yields no tokens.
    for (ch in contact.longName.orEmpty()) {
        if (ch.isLetterOrDigit()) {
            current.append(ch)
        } else if (current.isNotEmpty()) {
            add(current.toString())
            current.clear()
        }
    }
    // Flushes the last word, which has no separator after it.
    if (current.isNotEmpty()) add(current.toString())
    // APRS ids are callsigns: the part before the SSID is a token too
    if (contact.protocol == NodeProtocol.APRS) {
        // The text before the first '-' is added even if it is not a letter-and-digit run.
        val aprsHex = contact.hexUserId.substringBefore('-').lowercase()
        if (aprsHex.length >= 3) tokens.add(aprsHex)
    }
    return tokens
}

/** The first non-empty relay hop of the route, normalised for the
 *  protocol and prefixed with the route's network id. Null when there
 *  is no hop, the MeshCore hop is shorter than two characters, or the
 *  Meshtastic hop is the broadcast address. */
fun firstHopKey(route: InboundRoute, protocol: NodeProtocol): String? {
    val hop = route.hops.firstOrNull { it.isNotEmpty() } ?: return null
    val key = when (protocol) {
        // MeshCore keys use only the first two characters, so "AB12" becomes "ab".
        NodeProtocol.MESHCORE -> hop.lowercase().take(2).takeIf { it.length == 2 }
        NodeProtocol.MESHTASTIC -> hop.lowercase().takeIf { it != "ffffffff" }
        NodeProtocol.APRS -> hop.uppercase()
    }
    // A null network id still gives a key with an empty prefix, such as "|ab".
    return key?.let { "${route.networkId.orEmpty()}|$it" }
}

/** Build the link picker for `subject`: contacts that share name tokens
 *  and/or first relay hops with it are suggested, everything else that
 *  isn't already linked, the subject itself or one of our own radios
 *  goes to the other list. */
fun buildLinkPicker(
    subject: Contact,
    contacts: List<Contact>,
    allContactsById: Map<String, Contact>,
    groups: Map<String, String>,
    routes: List<InboundRoute>,
    selfHexes: Set<String>,
): LinkPickerState {
    // Two contact entries with the same protocol and the same hex id case-insensitively count as
    // one radio.
    fun identity(c: Contact) = c.protocol to c.hexUserId.lowercase()
    val groupId = groups[subject.id]
    // Every contact in the subject's group; empty when the subject has no group.
    val alreadyLinked = groupId?.let { gid ->
        groups.filterValues { it == gid }.keys
    } ?: emptySet()
    val family = alreadyLinked + subject.id
    val familyNicks = family.mapNotNull { allContactsById[it] }
        .map(::identity)
        .toSet() + identity(subject)

    // Drops the subject, its group, anything sharing an identity with them, and our own radios.
    val candidates = contacts.filter {
        it.id != subject.id && it.id !in alreadyLinked &&
            identity(it) !in familyNicks &&
            // self-exclusion is radio-wide: any of our own ids
            it.hexUserId.lowercase() !in selfHexes
    }

    // name tier — IDF over the candidates plus the subject. Tokens shared
    // by more contacts than the floor down-weight to WEAK_TOKEN_WEIGHT
    // instead of vanishing
    val nameTokensById = (candidates + subject).associate { it.id to linkNameTokens(it) }
    val tokenOccurrences = HashMap<String, Int>()
    for (tokens in nameTokensById.values) {
        for (token in tokens) tokenOccurrences[token] = (tokenOccurrences[token] ?: 0) + 1
    }
    // The count includes the subject, so a token shared only by the subject and one of 100
    // candidates has an IDF of ln(101/2), about 3.92.
    val population = (candidates.size + 1).toDouble()
    val weakFloor = weakTokenFloor(candidates.size + 1)
    val subjectTokens = nameTokensById[subject.id].orEmpty()
    // Returns whether any shared token was strong, together with the summed IDF weight.
    fun nameScore(candidateId: String): Pair<Boolean, Double> {
        var strong = false
        var score = 0.0
        for (token in subjectTokens.intersect(nameTokensById[candidateId].orEmpty())) {
            val occurrences = tokenOccurrences[token] ?: continue
            val idf = ln(population / occurrences)
            // Tokens in more contacts than the floor count as weak even when they are not
            // stopwords.
            if (token in NAME_STOPWORDS || occurrences > weakFloor) {
                score += idf * WEAK_TOKEN_WEIGHT
            } else {
                strong = true
                score += idf
            }
        }
        return strong to score
    }

    // graph scoring: `seenBy` maps a candidate (or the subject) to the
    // first-hop keys of its routes. A bridge seen by more than
    // GRAPH_MAX_FAN_IN of them is infrastructure and doesn't count.
    val idByIdentity = (candidates + subject).associate { identity(it) to it.id }
    val seenBy = HashMap<String, MutableSet<String>>()
    for (route in routes) {
        val sender = allContactsById[route.contactId] ?: continue
        val senderId = idByIdentity[identity(sender)] ?: continue
        val hop = firstHopKey(route, sender.protocol) ?: continue
        seenBy.getOrPut(senderId) { HashSet() }.add(hop)
    }
    // Counts how many scored contacts were heard through each bridge.
    val bridgeFanIn = HashMap<String, Int>()
    for (bridges in seenBy.values) {
        for (bridge in bridges) bridgeFanIn[bridge] = (bridgeFanIn[bridge] ?: 0) + 1
    }
    val subjectBridges = seenBy[subject.id].orEmpty()
    fun graphScore(candidateId: String): Double {
        var score = 0.0
        for (bridge in subjectBridges.intersect(seenBy[candidateId].orEmpty())) {
            val fanIn = bridgeFanIn[bridge] ?: 0
            // A shared bridge is seen by at least two contacts. Fan-in 2 adds 1.0, and fan-in 5
            // adds 0.25, which alone just reaches GRAPH_MIN_SCORE.
            if (fanIn in 2..GRAPH_MAX_FAN_IN) score += 1.0 / (fanIn - 1)
        }
        return score
    }
    // Display names of the other members of a candidate's existing group, falling back to the id,
    // sorted without regard to case.
    fun linksOfNeighbour(neighbourId: String): List<String> {
        val gid = groups[neighbourId] ?: return emptyList()
        return groups.filter { it.value == gid && it.key != neighbourId }.keys
            .map { id -> allContactsById[id]?.displayName ?: id }
            .sortedBy(String::lowercase)
    }

    val matches = candidates.map { candidate ->
        val (sharedName, ns) = nameScore(candidate.id)
        val gs = graphScore(candidate.id)
        val seen = gs >= GRAPH_MIN_SCORE
        // A name match counts only when a strong token is shared; weak-only overlaps score as
        // unmatched unless the graph evidence is enough.
        val match = when {
            sharedName && seen -> LinkMatch.BOTH
            sharedName -> LinkMatch.NAME_ONLY
            seen -> LinkMatch.GRAPH_ONLY
            else -> LinkMatch.UNMATCHED
        }
        val score = when (match) {
            LinkMatch.BOTH -> ns + gs * GRAPH_SCORE_WEIGHT_IN_BOTH
            LinkMatch.NAME_ONLY -> ns
            LinkMatch.GRAPH_ONLY -> gs
            LinkMatch.UNMATCHED -> 0.0
        }
        LinkCandidate(candidate, match, score, linksOfNeighbour(candidate.id))
    }
    // Sorts by lowercased display name, with the id breaking ties so the order is stable.
    val order = compareBy<LinkCandidate>({ it.contact.displayName.lowercase() }, { it.contact.id })
    val all = matches
    // graph-only suggestions past the hard limit are left out of the
    // suggestions and end up in the other list
    val highConfidence = all
        .filter { it.match != LinkMatch.UNMATCHED }
        .sortedWith(compareBy<LinkCandidate> { it.match.ordinal }
            .thenComparator { a, b -> compareValues(b.score, a.score) }
            .then(order))
    // The list is already ordered by score, so only the lowest-scoring graph-only entries beyond
    // the limit are dropped.
    val droppedIds = highConfidence
        .filter { it.match == LinkMatch.GRAPH_ONLY }
        .drop(GRAPH_ONLY_LIMIT)
        .map { it.contact.id }
        .toHashSet()
    val suggestions = highConfidence.filter { it.contact.id !in droppedIds }
    val suggestedIds = suggestions.map { it.contact.id }.toHashSet()
    // graph-only evidence isn't shown outside the suggestions
    val others = all
        .filter { it.contact.id !in suggestedIds }
        .map { if (it.match == LinkMatch.GRAPH_ONLY)
            // Graph-only contacts that spilled over lose their kind and score.
            it.copy(match = LinkMatch.UNMATCHED, score = 0.0) else it }
        .sortedWith(order)
    return LinkPickerState(suggestions, others)
}

/**
 * Four names give "A, B and 2 others"; an empty list gives "".
 */
fun joinNames(names: List<String>): String = when {
    names.size <= 1 -> names.firstOrNull() ?: ""
    names.size == 2 -> "${names[0]} and ${names[1]}"
    names.size == 3 -> "${names[0]}, ${names[1]} and ${names[2]}"
    else -> "${names[0]}, ${names[1]} and ${names.size - 2} others"
}
