/*
 * Counts how often observed paths crossed the link between two endpoints, per day over a trailing
 * window, and collects SNR readings for those crossings. It also finds which drawn path-flow
 * ribbon lies under a point. For history, each observation becomes a chain of ChainElement values,
 * and `matches` tests each adjacent pair against both ends. `keysMatch` and `hexIsKey` make that
 * test prefix-tolerant on MeshCore. For hit-testing, `pathFlowLinkAt` walks each link's control
 * points and uses `solveRibbonT` to invert the ribbon's curve.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.NodeProtocol
import kotlin.math.abs
import kotlin.math.max

/** Historic traffic on the inspected link between [sinceMs] and [untilMs]. */
data class PathLinkHistory(
    val sinceMs: Long,
    val untilMs: Long,
    val forwardPackets: Int,
    val backwardPackets: Int,
    val nodeCount: Int,
    /** SNR readings, forward and backward. */
    val snr: List<PathLinkSnrPoint>,
    /** Per-day counters. */
    val days: List<PathLinkDay>,
) {
    /**
     * Only the packet counts decide emptiness, so SNR readings or days without packets still count
     * as empty.
     */
    val isEmpty: Boolean get() = forwardPackets == 0 && backwardPackets == 0
    /** Count of the forward readings. */
    val forwardSnrCount: Int get() = snr.count { it.forward }
    /** Count of the backward readings. */
    val backwardSnrCount: Int get() = snr.count { !it.forward }
}

/** Number of trailing day buckets in a link history, ending at now. */
const val PATH_LINK_HISTORY_DAYS = 30

/**
 * Milliseconds per day (86,400,000), typed Long so that multiplying it by an Int day count cannot
 * overflow.
 */
private const val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Builds the 30-day link history for the link between [a] and [b] from
 * the counterpart's [observations]. Each observation's path is rebuilt as
 * a chain — inbound as contact, hops, local node; outbound as local node,
 * hops, contact — and searched for the first segment that crosses the
 * link in either direction.
 *
 * When [protocol] is [NodeProtocol.MESHCORE], hop keys are normalised
 * through [MeshCoreHopIdentity] with the optional [corpus]; otherwise
 * through [normalizePathWithWide].
 */
fun buildPathLinkHistory(
    observations: List<PathLinkObservation>,
    a: PathLinkEnd,
    b: PathLinkEnd,
    protocol: NodeProtocol,
    nowMs: Long,
    corpus: MeshCorePathCorpus? = null,
): PathLinkHistory {
    val days = PATH_LINK_HISTORY_DAYS
    // The window opens exactly 30 days before nowMs, and observations outside [startMs, nowMs] are
    // dropped below.
    val startMs = nowMs - days * DAY_MS
    // A corpus passed for any other protocol is ignored.
    val hopCorpus = if (protocol == NodeProtocol.MESHCORE) corpus else null
    val identity = MeshCoreHopIdentity(hopCorpus)
    val fwd = IntArray(days)
    val rev = IntArray(days)
    // Sets per day, so a contact whose captures cross the link several times in one day adds one
    // to that day's contact count.
    val traversalContacts = Array(days) { hashSetOf<String>() }
    val relayingContacts = hashSetOf<String>()
    val points = mutableListOf<PathLinkSnrPoint>()
    var fwdTotal = 0
    var revTotal = 0

    // Read the capture at the traversal position: the stored per-link
    // value when the vector mapped cleanly onto this chain, else — only
    // for the local leg of an inbound capture — the snapshot SNR.
    fun readingAt(
        canonical: Boolean,
        obs: PathLinkObservation,
        full: List<ChainElement>,
        i: Int,
    ): Float? = (if (canonical) obs.linkSnrDb[i] else null)
        ?: obs.rxSnrDb.takeIf {
            // In an inbound chain, index size−2 is the segment from the last hop to Local; for
            // contact, h1, h2, Local that is index 2, h2→Local.
            obs.direction == PathDirection.INBOUND && i == full.size - 2
        }

    for (obs in observations) {
        if (obs.timestampMs < startMs || obs.timestampMs > nowMs) continue
        // Normalise the hop keys; MeshCore resolves them through the
        // directory corpus when one is given.
        val hops = if (protocol == NodeProtocol.MESHCORE) {
            identity.normalize(obs.hops).first
        } else {
            normalizePathWithWide(obs.hops, protocol).first
        }
        // If normalisation dropped every hop of a non-empty path, the chain would wrongly show the
        // contact adjacent to the local node, so the observation is skipped.
        if (hops.isEmpty() && obs.hops.isNotEmpty()) continue
        // The hex is lowercased because every key it is compared against in `matches` is
        // lowercased too.
        val contact = ChainElement.Contact(obs.contactId, obs.contactHex?.lowercase(), obs.contactRole)
        // Segment i runs from full[i] to full[i+1], which lines up with linkSnrDb[i] when the
        // vector is canonical.
        val full = buildList {
            if (obs.direction == PathDirection.INBOUND) {
                add(contact); hops.forEach { add(ChainElement.Hop(it)) }; add(ChainElement.Local)
            } else {
                add(ChainElement.Local); hops.forEach { add(ChainElement.Hop(it)) }; add(contact)
            }
        }
        // A stored per-link value is only trustworthy when the capture's
        // vector has one entry per segment and every hop survived
        // normalisation.
        val canonical = obs.linkSnrDb.size == obs.hops.size + 1 && hops.size == obs.hops.size

        val last = full.size - 1
        var fwdIdx: Int? = null
        var revIdx: Int? = null
        // Only the first crossing in each direction is kept, so one observation adds at most one
        // forward and one reverse traversal.
        for (i in 0 until last) {
            if (fwdIdx == null && matches(full[i], a, protocol) && matches(full[i + 1], b, protocol)) fwdIdx = i
            if (revIdx == null && matches(full[i], b, protocol) && matches(full[i + 1], a, protocol)) revIdx = i
        }
        if (fwdIdx == null && revIdx == null) continue

        // An observation 36 hours after startMs falls in bucket 1; one stamped exactly nowMs gives
        // 30 and is clamped to 29.
        val bucket = (((obs.timestampMs - startMs) / DAY_MS).toInt()).coerceIn(0, days - 1)
        // The contact counts as relaying whichever direction matched.
        relayingContacts += obs.contactId
        traversalContacts[bucket] += obs.contactId
        if (fwdIdx != null) {
            fwdTotal++; fwd[bucket]++
            readingAt(canonical, obs, full, fwdIdx)
                ?.let { points += PathLinkSnrPoint(obs.timestampMs, it, forward = true) }
        }
        if (revIdx != null) {
            revTotal++; rev[bucket]++
            readingAt(canonical, obs, full, revIdx)
                ?.let { points += PathLinkSnrPoint(obs.timestampMs, it, forward = false) }
        }
    }

    // Points are gathered in input order, so they are sorted to form a time series.
    val relaySeries = points.sortedBy { it.timestampMs }
    val daySeries = (0 until days).map { d ->
        PathLinkDay(
            startMs + d * DAY_MS,
            fwd[d],
            rev[d],
            traversalContacts[d].size,
        )
    }
    return PathLinkHistory(
        startMs,
        nowMs,
        fwdTotal,
        revTotal,
        relayingContacts.size,
        relaySeries,
        daySeries,
    )
}

/**
 * Local ends match only the Local element; a subject matches its own contact by id, or a hop key
 * only when asHop is set.
 */
private fun matches(element: ChainElement, end: PathLinkEnd, protocol: NodeProtocol): Boolean = when (end) {
    PathLinkEnd.Local -> element == ChainElement.Local
    is PathLinkEnd.Subject -> when (element) {
        is ChainElement.Contact -> element.id == end.contactId
        is ChainElement.Hop -> end.asHop && hexIsKey(end.hex.lowercase(), element.key, protocol == NodeProtocol.MESHCORE)
        ChainElement.Local -> false
    }
    is PathLinkEnd.Hop -> when (element) {
        is ChainElement.Hop -> keysMatch(element.key, end.key.lowercase(), protocol == NodeProtocol.MESHCORE)
        is ChainElement.Contact -> {
            // A contact without an advertised hex can never stand for a hop end.
            val hex = element.hex ?: return false
            // On MeshCore only a repeater contact can stand in for a
            // relay hop.
            val plausible = protocol != NodeProtocol.MESHCORE || element.role == "REPEATER"
            plausible && hexIsKey(hex, end.key.lowercase(), protocol == NodeProtocol.MESHCORE)
        }
        ChainElement.Local -> false
    }
}

/**
 * Whether two hop keys name the same node: they are equal, or on
 * MeshCore one is a prefix of the other.
 */
private fun keysMatch(x: String, y: String, meshCore: Boolean): Boolean =
    x == y || (meshCore && (x.startsWith(y) || y.startsWith(x)))

/** Whether [hex] is named by [key]: on MeshCore by a non-empty prefix, otherwise exactly. */
private fun hexIsKey(hex: String, key: String, meshCore: Boolean): Boolean =
    if (meshCore) key.isNotEmpty() && hex.startsWith(key) else hex == key

// --- Path-flow geometry resolution --------------------------------------

/**
 * The link of [flow] whose ribbon spans the point, nearest its centre.
 * [row] is a position in column units along the flow; [xFraction] is the
 * cross position as a fraction of the width. Ribbon widths are at least
 * [minWidth], and [slop] widens each hit span on both sides, both in the
 * same width fractions. Links touching an ellipsis node are not pickable.
 */
fun pathFlowLinkAt(
    flow: PathFlow,
    row: Float,
    xFraction: Float,
    minWidth: Float = 0f,
    slop: Float = 0.02f,
): PathFlowLink? {
    // Links whose endpoint id has no node are skipped below.
    val byId = flow.nodes.associateBy { it.id }
    var best: PathFlowLink? = null
    var bestDist = Float.MAX_VALUE
    for (link in flow.links) {
        val src = byId[link.fromId] ?: continue
        val dst = byId[link.toId] ?: continue
        if (src.kind == PathFlowNodeKind.ELLIPSIS || dst.kind == PathFlowNodeKind.ELLIPSIS) continue
        // Control points: source, each via lane, destination.
        val cps = ArrayList<Triple<Float, Float, Float>>(link.via.size + 2)
        cps.add(Triple(src.column.toFloat(), link.fromTop, link.fromBottom))
        link.via.forEach { cps.add(Triple(it.column.toFloat(), it.top, it.bottom)) }
        cps.add(Triple(dst.column.toFloat(), link.toTop, link.toBottom))
        // Each adjacent pair of control points is one segment, and segments with equal columns are
        // skipped to avoid dividing by zero.
        for (i in 0 until cps.size - 1) {
            val (x0, top0, bot0) = cps[i]
            val (x1, top1, bot1) = cps[i + 1]
            if (x0 == x1) continue
            // u is the fraction of the way across this segment's columns; for row 2.5 between
            // columns 2 and 3, u = 0.5.
            val u = (row - x0) / (x1 - x0)
            if (u < 0f || u > 1f) continue
            // t inverts the horizontal cubic, and s = 3t²−2t³ eases top and width; for u = 0.5, t
            // = 0.5 and s = 0.5, so the ribbon sits halfway between its two ends.
            val t = solveRibbonT(u)
            val s = 3 * t * t - 2 * t * t * t
            val left = (top1 - top0) * s + top0
            val startWidth = max(bot0 - top0, minWidth)
            // The width eases from the start width to the end width, and each is raised to
            // minWidth first.
            val right = left + startWidth + (max(bot1 - top1, minWidth) - startWidth) * s
            if (xFraction < left - slop || xFraction > right + slop) continue
            // The closest centre across all segments wins, and on equal distances the earlier link
            // is kept.
            val d = abs(xFraction - (left + right) / 2f)
            if (d < bestDist) { bestDist = d; best = link }
        }
    }
    // Null when no ribbon's widened span contains the point.
    return best
}

/** The ribbon's position along the flow is a cubic in t; recover t for [u] by bisection. */
private fun solveRibbonT(u: Float): Float {
    var lo = 0f; var hi = 1f
    // x(t) = 1.5t − 1.5t² + t³ rises strictly from 0 at t=0 to 1 at t=1, since its slope is
    // 3(t−½)²+0.75, so bisection converges. Twenty halvings narrow t to about 1e-6.
    repeat(20) {
        val mid = (lo + hi) / 2
        val x = 1.5f * mid - 1.5f * mid * mid + mid * mid * mid
        if (x < u) lo = mid else hi = mid
    }
    return (lo + hi) / 2
}
