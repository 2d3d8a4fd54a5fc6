/*
 * Picks the contact most likely to be the relay behind a partial hex id and grades how sure that
 * pick is. Candidates come from protocol-specific matching: a MeshCore prefix, a Meshtastic
 * suffix, or an exact match for APRS and other protocols. Contacts sharing a hexUserId are
 * collapsed to one with identityComparator, an excluded id may be dropped, and the rest are sorted
 * with relayComparator, whose keys read the per-contact presence map. classifyConfidence looks
 * only at the head of that sorted pool, so it must be given the output of rankedRelayPool. Every
 * time-based check uses the caller's nowMs.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.SelfPosition
import chat.ramble.util.RelayGeoPlausibility
import chat.ramble.util.currentTimeMs
import kotlin.math.abs

/**
 * Shared relay-contact ranking and attribution.
 */


/** Below this recency we treat a neighbor as stale. */
const val PRESENCE_LIVE_WINDOW_MS = 7 * 24 * 60 * 60 * 1000L

/** How close observed path RSSI must be to a candidate EWMA to count as a weak match. */
const val RSSI_MATCH_TOLERANCE_DB = 10.0

/** Minimum direct samples before dominant-direct promotion is considered steady. */
const val STEADY_NEIGHBOR_MIN_DIRECT = 10L

/**
 * Direct-neighbor truth: any direct sample, the neighbor-confirmed flag, graphHopsFromUs==1,
 * or a sampled median below one hop.
 */
fun isConfirmedNeighbor(c: Contact, presence: Map<String, ContactNetworkPresence>?): Boolean {
    // A null map or a missing entry never confirms; after that, any one of the following signals
    // is enough.
    val p = presence?.get(c.id) ?: return false
    if (p.directPacketCount > 0L || p.neighborConfirmed) return true
    if (p.graphHopsFromUs == 1) return true
    // Only a median backed by recent samples counts, so a median of 0.5 confirms but 1.0 does not.
    val med = p.sampledMedianHops()
    return med != null && med < 1f
}

/** Sampled median only — ignore [ContactNetworkPresence.medianHops] when [recentHops] empty. */
fun ContactNetworkPresence.sampledMedianHops(): Float? =
    if (recentHops.isEmpty()) null else medianHops

/** Sort key: confirmed neighbors first, then contacts without presence, last = present but not confirmed. */
fun neighborRank(c: Contact, presence: Map<String, ContactNetworkPresence>?): Int = when {
    // This is tested first, so a confirmed neighbor gets 0 even though it also has a presence
    // entry.
    isConfirmedNeighbor(c, presence) -> 0
    // Reaching here means presence exists but failed confirmation, and that ranks behind a contact
    // with no presence at all (1).
    presence?.containsKey(c.id) == true -> 2
    else -> 1
}

/**
 * Labeled-direct split. `0` = labeled or dominant steady direct (preferred);
 * `1` = no presence or ambiguous direct signal.
 */
fun neighborStrengthRank(c: Contact, presence: Map<String, ContactNetworkPresence>?): Int {
    // Without presence a contact can never be a preferred strength candidate.
    val p = presence?.get(c.id) ?: return 1
    if (p.neighborConfirmed) return 0
    if (p.graphHopsFromUs == 1) return 0
    // Direct traffic must be at least 10 samples and at least a tenth of all traffic: 12 of 100
    // gives 120 ≥ 100, so rank 0; 12 of 150 gives 120 < 150, so rank 1.
    val total = p.directPacketCount + p.indirectPacketCount
    val steadyDirect = p.directPacketCount >= STEADY_NEIGHBOR_MIN_DIRECT &&
        p.directPacketCount * 10 >= total
    return if (steadyDirect) 0 else 1
}

/**
 * Contacts without sampled hops sort last on this key, and they create a very large hopGap in
 * classifyConfidence.
 */
fun medianHopsOrMax(c: Contact, presence: Map<String, ContactNetworkPresence>?): Float =
    presence?.get(c.id)?.sampledMedianHops() ?: Float.MAX_VALUE

/** 0.0 = perfect path-RSSI match; [RSSI_MATCH_TOLERANCE_DB] when EWMA is unknown. */
fun rssiProximityRank(
    c: Contact,
    presence: Map<String, ContactNetworkPresence>?,
    observedRssi: Int?,
): Double {
    // With no observed RSSI every contact ties at 0.0, so this key stops separating candidates.
    if (observedRssi == null) return 0.0
    // An unknown EWMA scores exactly the tolerance. A measured contact within 10 dB ties or beats
    // an unmeasured one, while EWMA -80 against observed -95 scores 15 and sorts after it.
    val ewma = presence?.get(c.id)?.directRssiEwma ?: return RSSI_MATCH_TOLERANCE_DB
    return abs(ewma - observedRssi)
}

/**
 * The result is true only when RelayGeoPlausibility returns a distance from fresh positions and
 * judges it implausible for the RSSI; a missing own position or a null distance counts as
 * plausible.
 */
fun geoImplausible(
    c: Contact,
    selfPosition: SelfPosition?,
    observedRssi: Int?,
    nowMs: Long,
): Boolean {
    if (selfPosition == null) return false
    val distKm = RelayGeoPlausibility.distanceKmIfFresh(
        selfPosition.position.latitude,
        selfPosition.position.longitude,
        selfPosition.updatedMs,
        c.position?.latitude,
        c.position?.longitude,
        c.positionUpdatedMs,
        nowMs,
    ) ?: return false
    return RelayGeoPlausibility.isImplausible(distKm, observedRssi)
}

/**
 * Full ranking comparator for byte-only relay candidates.
 *
 * Lower [neighborRank] first, then preferred neighbor hexes, [neighborStrengthRank], median hops,
 * staleness, RSSI proximity and geo plausibility, then infrastructure, and finally the most recent
 * [Contact.lastSeenMs].
 */
fun relayComparator(
    presence: Map<String, ContactNetworkPresence>?,
    observedRssi: Int?,
    preferNeighborHexes: Set<String>?,
    selfPosition: SelfPosition?,
    nowMs: Long,
): Comparator<Contact> =
    compareBy<Contact> { neighborRank(it, presence) }
        .thenBy {
            // A null set disables this key, since every contact scores 0. Only the contact's hex
            // is lowercased, so set entries match only if they are already lowercase.
            if (preferNeighborHexes == null) 0
            else if (it.hexUserId.lowercase() in preferNeighborHexes) 0 else 1
        }
        // Among labeled-direct neighbors, prefer dominant steady signal.
        .thenBy { neighborStrengthRank(it, presence) }
        .thenBy { medianHopsOrMax(it, presence) }
        .thenBy { if (presenceStale(it, presence, nowMs)) 1 else 0 }
        .thenBy { rssiProximityRank(it, presence, observedRssi) }
        .thenBy { if (geoImplausible(it, selfPosition, observedRssi, nowMs)) 1 else 0 }
        // Infrastructure contacts sort ahead of others on otherwise equal keys.
        .thenBy { if (it.category == ContactCategory.INFRASTRUCTURE) 0 else 1 }
        .thenByDescending { it.lastSeenMs }

/**
 * A contact without presence is never stale; otherwise it is stale when last heard more than 7
 * days before nowMs.
 */
private fun presenceStale(
    c: Contact,
    presence: Map<String, ContactNetworkPresence>?,
    nowMs: Long,
): Boolean {
    val p = presence?.get(c.id) ?: return false
    return p.lastSeenMs < nowMs - PRESENCE_LIVE_WINDOW_MS
}

/** Last-heard recency for identity collapse. */
private fun presenceLastSeenMs(c: Contact, presence: Map<String, ContactNetworkPresence>?): Long =
    presence?.get(c.id)?.lastSeenMs ?: 0L

/** Lifetime heard traffic (direct + indirect). */
private fun presencePacketCount(c: Contact, presence: Map<String, ContactNetworkPresence>?): Long =
    presence?.get(c.id)?.let { it.directPacketCount + it.indirectPacketCount } ?: 0L

/**
 * Identity-collapse winner when several contacts share one [Contact.hexUserId].
 *
 * Order:
 * 1. Mature id over a provisional id (a provisional id is never the winner over a mature one).
 * 2. Recency within the live window (< 7 days ago) beats older or never-seen.
 * 3. Higher lifetime direct+indirect packet count wins.
 * 4. Last-heard recency (presence, then `lastSeenMs`).
 */
fun identityComparator(
    presence: Map<String, ContactNetworkPresence>?,
    nowMs: Long,
): Comparator<Contact> = compareBy<Contact> {
    // Provisional ids score 1, so any mature id in the same group wins first.
    if (Contact.isProvisionalId(it.id)) 1 else 0
}
    .thenBy {
        // A contact without presence reads as last seen at 0, which falls outside the window for
        // any current nowMs and lands in the old group.
        if (presenceLastSeenMs(it, presence) < nowMs - PRESENCE_LIVE_WINDOW_MS) 1 else 0
    }
    .thenByDescending { presencePacketCount(it, presence) }
    .thenByDescending { presenceLastSeenMs(it, presence) }
    .thenByDescending { it.lastSeenMs }

/** Collapse multi-hit rows that encode the same device id (case-insensitive hex). */
fun dedupeByHexUserId(
    matches: List<Contact>,
    presence: Map<String, ContactNetworkPresence>? = null,
    nowMs: Long = currentTimeMs(),
): List<Contact> {
    // Zero or one match needs no grouping, so the input list is returned unchanged.
    if (matches.size <= 1) return matches
    val identity = identityComparator(presence, nowMs)
    // Grouping by lowercased hex merges ids that differ only in case. groupBy keeps the order in
    // which groups first appear, and a single-member group is returned without sorting.
    return matches
        .groupBy { it.hexUserId.lowercase() }
        .map { (_, g) -> if (g.size == 1) g[0] else g.sortedWith(identity).first() }
}

/**
 * Sortably-ranked candidate pool for byte-only relay hex. Empty when [matches] is empty.
 * [excludeContactId] is excluded only when at least one other candidate remains.
 */
fun rankedRelayPool(
    matches: List<Contact>,
    presence: Map<String, ContactNetworkPresence>?,
    excludeContactId: String?,
    observedRssi: Int?,
    preferNeighborHexes: Set<String>?,
    selfPosition: SelfPosition?,
    nowMs: Long,
): List<Contact> {
    if (matches.isEmpty()) return emptyList()
    // Exclusion runs after the collapse, so it can only remove a group winner; that group's other
    // contacts were already dropped and do not come back.
    var pool = dedupeByHexUserId(matches, presence, nowMs)
    if (excludeContactId != null) {
        val filtered = pool.filter { it.id != excludeContactId }
        // If excluding would empty the pool, the excluded contact is kept so a lookup still yields
        // a candidate.
        if (filtered.isNotEmpty()) pool = filtered
    }
    // A single candidate skips the comparator, since there is nothing to order.
    if (pool.size == 1) return pool
    return pool.sortedWith(
        relayComparator(presence, observedRssi, preferNeighborHexes, selfPosition, nowMs),
    )
}

fun bestRelayCandidate(
    matches: List<Contact>,
    presence: Map<String, ContactNetworkPresence>?,
    excludeContactId: String?,
    observedRssi: Int? = null,
    preferNeighborHexes: Set<String>? = null,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): Contact? =
    rankedRelayPool(matches, presence, excludeContactId, observedRssi, preferNeighborHexes, selfPosition, nowMs)
        .firstOrNull()

/** Has direct packets but no direct RSSI measurement and no neighbor label. */
fun isUnmeasuredNeighbor(c: Contact, presence: Map<String, ContactNetworkPresence>?): Boolean {
    val p = presence?.get(c.id) ?: return false
    return p.directPacketCount > 0L &&
        p.directRssiEwma == null &&
        !p.neighborConfirmed &&
        p.graphHopsFromUs != 1
}

fun rssiDelta(
    c: Contact,
    presence: Map<String, ContactNetworkPresence>?,
    observedRssi: Int?,
): Double? {
    if (observedRssi == null) return null
    val ewma = presence?.get(c.id)?.directRssiEwma ?: return null
    return abs(ewma - observedRssi)
}

/**
 * Read-time confidence on the ranked pool winner (first). A multimodal fingerprint, a present but
 * unconfirmed winner, or an unmeasured neighbor gives [RelayConfidence.LOW]; a sole candidate or the
 * only confirmed neighbor gives [RelayConfidence.HIGH].
 */
fun classifyConfidence(
    pool: List<Contact>,
    presence: Map<String, ContactNetworkPresence>?,
    observedRssi: Int?,
    fingerprint: RelayByteFingerprint?,
    selfPosition: SelfPosition?,
    nowMs: Long,
): RelayConfidence {
    // A multimodal fingerprint forces LOW before anything else, even for a sole candidate.
    if (fingerprint != null && fingerprint.isMultimodal) return RelayConfidence.LOW
    // neighborRank is the primary sort key and 2 is its worst value, so a rank-2 head means every
    // candidate is present but unconfirmed.
    if (neighborRank(pool[0], presence) == 2) return RelayConfidence.LOW
    if (isUnmeasuredNeighbor(pool[0], presence)) return RelayConfidence.LOW

    val sole = pool.size == 1
    // A lone candidate reaches HIGH only after passing the three LOW checks above.
    if (sole) return RelayConfidence.HIGH

    val top = pool[0]
    val delta = rssiDelta(top, presence, observedRssi)
    // An RSSI gap beyond 20 dB, twice the match tolerance, rules the pick uncertain even when it
    // leads the ranking.
    if (delta != null && delta > 20.0) return RelayConfidence.LOW
    if (geoImplausible(top, selfPosition, observedRssi, nowMs)) return RelayConfidence.LOW

    val neighbor = isConfirmedNeighbor(top, presence)
    val neighbors = pool.count { isConfirmedNeighbor(it, presence) }
    // The winner is HIGH when it is the only confirmed neighbor in the pool.
    if (neighbor && neighbors == 1) return RelayConfidence.HIGH
    val dominant = delta != null && delta <= RSSI_MATCH_TOLERANCE_DB
    // The pool has at least two entries here. A winner at 1.0 hops and a runner-up at 3.5 give a
    // gap of 2.5, which yields MEDIUM. A runner-up with no samples gives a huge gap, and a winner
    // with no samples behind a sampled runner-up gives a negative gap.
    val hopGap = medianHopsOrMax(pool[1], presence) - medianHopsOrMax(pool[0], presence)
    // MEDIUM needs one supporting signal: an RSSI match within 10 dB, a gap of at least two hops,
    // or the winner being one of several confirmed neighbors.
    if (dominant || hopGap >= 2f || neighbor) return RelayConfidence.MEDIUM
    return RelayConfidence.LOW
}

/**
 * Ranked relay candidate plus confidence metadata and the number of other candidates.
 */
fun resolveRelay(
    matches: List<Contact>,
    presence: Map<String, ContactNetworkPresence>?,
    excludeContactId: String?,
    observedRssi: Int?,
    fingerprint: RelayByteFingerprint?,
    preferNeighborHexes: Set<String>?,
    selfPosition: SelfPosition?,
    nowMs: Long,
): RelayResolution {
    val pool = rankedRelayPool(matches, presence, excludeContactId, observedRssi, preferNeighborHexes, selfPosition, nowMs)
    // With no candidate the result carries no contact, LOW confidence and zero others.
    if (pool.isEmpty()) return RelayResolution(contact = null, confidence = RelayConfidence.LOW, alternativeCount = 0)
    val confidence = classifyConfidence(pool, presence, observedRssi, fingerprint, selfPosition, nowMs)
    return RelayResolution(
        contact = pool[0],
        confidence = confidence,
        alternativeCount = pool.size - 1,
    )
}

/**
 * Relay resolution for a relay hex. MeshCore uses path-byte prefix matching; other protocols use
 * Meshtastic suffix matching with full ranking and confidence.
 */
fun relayResolution(
    hexId: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    observedRssi: Int? = null,
    fingerprint: RelayByteFingerprint? = null,
    preferNeighborHexes: Set<String>? = null,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): RelayResolution {
    // An empty hex is rejected here, so no contact can match through an empty prefix or suffix.
    if (hexId.isEmpty()) return RelayResolution(contact = null, confidence = RelayConfidence.LOW, alternativeCount = 0)
    // The MeshCore branch never reaches resolveRelay. Its ranking ignores RSSI, preferred hexes,
    // position and fingerprint, and its confidence depends only on how many contacts matched.
    if (nodeProtocol == NodeProtocol.MESHCORE) {
        val matches = meshCoreContactsMatchingPathByte(
            hexId,
            contacts,
            restrictToContactIds,
            relayPresence,
            excludeContactId,
        )
        // No match gives LOW, one match gives HIGH, and any ambiguity gives MEDIUM.
        val confidence = when {
            matches.isEmpty() -> RelayConfidence.LOW
            matches.size == 1 -> RelayConfidence.HIGH
            else -> RelayConfidence.MEDIUM
        }
        return RelayResolution(
            contact = matches.firstOrNull(),
            confidence = confidence,
            alternativeCount = (matches.size - 1).coerceAtLeast(0),
        )
    }
    return resolveRelay(
        matches = meshtasticSuffixMatches(
            when (restrictToContactIds) {
                // A null restriction means every contact is a candidate; otherwise only listed ids
                // are considered.
                null -> contacts
                else -> contacts.filter { it.id in restrictToContactIds }
            },
            meshtasticMatchNeedle(hexId.lowercase()),
        ),
        presence = relayPresence,
        excludeContactId = excludeContactId,
        observedRssi = observedRssi,
        fingerprint = fingerprint,
        preferNeighborHexes = preferNeighborHexes,
        selfPosition = selfPosition,
        nowMs = nowMs,
    )
}

/** Contacts whose hex id ends with [needle]; 1-byte needles skip muted clients. */
fun meshtasticSuffixMatches(pool: List<Contact>, needle: String): List<Contact> {
    // The suffix test is case-sensitive, and both callers here pass a lowercased needle, so a
    // hexUserId stored in uppercase does not match.
    var matches = pool.filter { it.hexUserId.endsWith(needle) }
    // A two-character needle is one byte, and only for such short needles are muted clients
    // removed from the candidates.
    if (needle.length == 2) {
        matches = matches.filter { it.role != ContactRole.CLIENT_MUTE }
    }
    return matches
}

/** Zero-padded relay ids reduce to their last byte; anything else is matched as-is. */
fun meshtasticMatchNeedle(normalized: String): String =
    if (normalized.dropLast(2).all { it == '0' }) normalized.takeLast(2) else normalized

/**
 * The first entry of the ranked MeshCore candidates is the answer, or null when none match.
 */
fun meshCoreContactByPathByte(
    pathHex: String,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
): Contact? =
    meshCoreContactsMatchingPathByte(pathHex, contacts, restrictToContactIds, relayPresence, excludeContactId)
        .firstOrNull()

/** Ranked MeshCore non-companion contacts whose hex id starts with [pathHex]. */
fun meshCoreContactsMatchingPathByte(
    pathHex: String,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
): List<Contact> {
    val prefix = pathHex.lowercase()
    // An empty prefix would match every contact, so it yields no candidates instead.
    if (prefix.isEmpty()) return emptyList()
    val scope = restrictToContactIds
    val pool = if (scope == null) contacts else contacts.filter { it.id in scope }
    // Companion-role contacts and contacts of other protocols can never be path-byte relays here.
    val matches = pool
        .filter { it.protocol == NodeProtocol.MESHCORE && it.role != ContactRole.COMPANION }
        .filter { it.hexUserId.startsWith(prefix) }
    // A nowMs of 0 means presenceStale and the identity recency window never mark anyone old, so
    // ranking rests on neighbor, strength, hop and packet-count keys.
    return rankedRelayPool(matches, relayPresence, excludeContactId, null, null, null, 0L)
}

/**
 * Contact-by-hex lookups: Meshtastic suffix match, MeshCore prefix match, APRS case-insensitive
 * exact match, otherwise exact hex match.
 */
fun contactForHex(
    hex: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    observedRssi: Int? = null,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): Contact? {
    // An empty hex returns null before any matching.
    if (hex.isEmpty()) return null
    val needle = hex.lowercase()
    val scope = restrictToContactIds
    val pool = if (scope == null) contacts else contacts.filter { it.id in scope }
    // Each protocol picks its own match rule; any other or null protocol needs an exact,
    // case-sensitive match against the lowercased hex.
    val matches = when (nodeProtocol) {
        NodeProtocol.MESHTASTIC -> meshtasticSuffixMatches(pool, meshtasticMatchNeedle(needle))
        // Unlike meshCoreContactsMatchingPathByte, this keeps companion-role contacts.
        NodeProtocol.MESHCORE -> pool.filter {
            it.protocol == NodeProtocol.MESHCORE && it.hexUserId.startsWith(needle)
        }
        // APRS compares against the original hex ignoring case, so mixed-case ids still match.
        NodeProtocol.APRS -> pool.filter { it.protocol == NodeProtocol.APRS && it.hexUserId.equals(hex, ignoreCase = true) }
        else -> pool.filter { it.hexUserId == needle }
    }
    // Every branch is ranked by the full relay comparator with no preferred hexes, and the result
    // is null when nothing matched.
    return bestRelayCandidate(
        matches,
        relayPresence,
        excludeContactId,
        observedRssi = observedRssi,
        preferNeighborHexes = null,
        selfPosition = selfPosition,
        nowMs = nowMs,
    )
}
