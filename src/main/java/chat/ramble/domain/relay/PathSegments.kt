/*
 * These helpers cut stored paths into the part on one side of a given node, using hopNamesNode to
 * decide which hops name it. The segment functions keep the hops before the first match or after
 * the last match. The direct functions return an empty hop list when the node is the path's first
 * or last hop. Per-link SNR is carried over only when it has exactly one more entry than there are
 * hops; otherwise the result gets an empty SNR list. The plural variants map over many paths and
 * drop the nulls.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath

/** Shorter hop names match longer node hex when hop is a prefix (e.g. "3b" ↔ "3b82"). */
fun hopNamesNode(hop: String, nodeHex: String, protocol: NodeProtocol): Boolean {
    val h = hop.lowercase()
    val n = nodeHex.lowercase()
    if (h.isEmpty() || n.isEmpty()) return false
    return when (protocol) {
        // MeshCore hops may be a prefix of at least two characters, so "3B" matches "3b82". A
        // single-character hop never matches. Other protocols need the whole name to match,
        // ignoring case.
        NodeProtocol.MESHCORE -> h.length >= 2 && n.length >= h.length && n.startsWith(h)
        else -> h == n
    }
}

/**
 * Inbound segment: the hops after the last hop naming [nodeHex].
 * Null when no hop names it or when the last hop does.
 */
fun inboundSegmentThrough(path: TimestampedPath, nodeHex: String, protocol: NodeProtocol): TimestampedPath? {
    val lastIdx = path.hops.indexOfLast { hopNamesNode(it, nodeHex, protocol) }
    // A match on the final hop would leave an empty segment, so that case gives null, the same as
    // no match at all.
    if (lastIdx < 0 || lastIdx == path.hops.size - 1) return null
    val hops = path.hops.subList(lastIdx + 1, path.hops.size).toList()
    // With hops.size + 1 link values, dropping lastIdx + 1 leaves exactly segment hops + 1.
    // Example: hops [a, 3b82, c, d] with 5 SNRs gives lastIdx 1, hops [c, d] and the last 3 SNRs.
    val linkSnrDb = if (path.linkSnrDb.size == path.hops.size + 1) {
        path.linkSnrDb.drop(lastIdx + 1)
    } else {
        emptyList()
    }
    return TimestampedPath(hops, path.timestampMs, linkSnrDb)
}

/** Outbound segment: the hops before the first hop naming [nodeHex]; null when none or when it is the first hop. */
fun outboundSegmentThrough(path: TimestampedPath, nodeHex: String, protocol: NodeProtocol): TimestampedPath? {
    val firstIdx = path.hops.indexOfFirst { hopNamesNode(it, nodeHex, protocol) }
    // -1 means no hop matched and 0 would give an empty segment, so both give null.
    if (firstIdx <= 0) return null
    val hops = path.hops.subList(0, firstIdx).toList()
    val linkSnrDb = if (path.linkSnrDb.size == path.hops.size + 1) {
        // take(firstIdx + 1) keeps one SNR more than the firstIdx hops kept, so links and hops
        // stay aligned.
        path.linkSnrDb.take(firstIdx + 1)
    } else {
        emptyList()
    }
    return TimestampedPath(hops, path.timestampMs, linkSnrDb)
}

fun inboundSegmentsThrough(
    paths: List<TimestampedPath>,
    nodeHex: String,
    protocol: NodeProtocol,
): List<TimestampedPath> =
    paths.mapNotNull { inboundSegmentThrough(it, nodeHex, protocol) }

fun outboundSegmentsThrough(
    paths: List<TimestampedPath>,
    nodeHex: String,
    protocol: NodeProtocol,
): List<TimestampedPath> =
    paths.mapNotNull { outboundSegmentThrough(it, nodeHex, protocol) }

/** Inbound observation whose last hop is this contact (direct hop record). */
fun inboundDirectThrough(
    path: TimestampedPath,
    nodeHex: String,
    protocol: NodeProtocol,
): TimestampedPath? {
    val last = path.hops.lastOrNull() ?: return null
    if (!hopNamesNode(last, nodeHex, protocol)) return null
    val linkSnrDb = if (path.linkSnrDb.size == path.hops.size + 1) {
        // Only the link at the matched end is kept, because the result has no hops left.
        listOf(path.linkSnrDb.last())
    } else {
        emptyList()
    }
    // An empty hop list marks that the node sits directly at the path's end.
    return TimestampedPath(emptyList(), path.timestampMs, linkSnrDb)
}

/** Outbound observation starting at this contact. */
fun outboundDirectThrough(
    path: TimestampedPath,
    nodeHex: String,
    protocol: NodeProtocol,
): TimestampedPath? {
    val first = path.hops.firstOrNull() ?: return null
    if (!hopNamesNode(first, nodeHex, protocol)) return null
    val linkSnrDb = if (path.linkSnrDb.size == path.hops.size + 1) {
        listOf(path.linkSnrDb.first())
    } else {
        emptyList()
    }
    return TimestampedPath(emptyList(), path.timestampMs, linkSnrDb)
}

fun inboundDirectsThrough(
    paths: List<TimestampedPath>,
    nodeHex: String,
    protocol: NodeProtocol,
): List<TimestampedPath> =
    paths.mapNotNull { inboundDirectThrough(it, nodeHex, protocol) }

fun outboundDirectsThrough(
    paths: List<TimestampedPath>,
    nodeHex: String,
    protocol: NodeProtocol,
): List<TimestampedPath> =
    paths.mapNotNull { outboundDirectThrough(it, nodeHex, protocol) }
