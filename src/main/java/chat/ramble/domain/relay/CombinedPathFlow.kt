/*
 * Lays out one contact's inbound and outbound relay paths as a single column flow: the contact in
 * column 0, our node in the last column and the relay hops between them, so both directions share
 * the same hop nodes. Paths are normalised to hop keys, weighted by age, and grouped into routes;
 * the heaviest routes are kept, long ones are folded around an ellipsis unless expanded, and each
 * column's nodes and each link's band are sized by weight across the width.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.util.median

/** Routes kept per direction in the collapsed view. */
const val COMBINED_FLOW_ROUTES = 3

/** Routes kept per direction in the expanded view. */
const val COMBINED_FLOW_ROUTES_EXPANDED = 8

/** Hops shown on each side of the ellipsis when a collapsed route is folded. */
const val COMBINED_FLOW_EDGE_HOPS = 2

/** A route, link or node last seen longer ago than this is drawn as stale. */
const val COMBINED_FLOW_STALE_MS = 7L * 24 * 60 * 60_000

/** Gap between neighbouring nodes of one column, as a fraction of the width. */
private const val NODE_GAP = 0.02f

/** Width share of one neighbour of the contact. */
private const val NEIGHBOR_SHARE = 0.06

private const val CONTACT_ID = "contact"
private const val LOCAL_ID = "local"

/**
 * Builds the combined flow. [inboundPaths] run contact → hops → us and [outboundPaths] us → hops →
 * contact, both in travel order. [savedNodeIds] is the saved outbound path (travel order); its
 * route is always kept and highlighted, and is confirmed when some outbound path matches it.
 * [resolvedLabels] names hop keys; [pathIdSuggestions] widens MeshCore hops. With [expanded],
 * more routes are kept, none is folded, and [localNeighbors] of the contact are added next to it.
 */
fun buildCombinedPathFlow(
    inboundPaths: List<TimestampedPath>,
    outboundPaths: List<TimestampedPath>,
    nowMs: Long,
    expanded: Boolean,
    protocol: NodeProtocol,
    resolvedLabels: Map<String, String> = emptyMap(),
    savedNodeIds: List<String>? = null,
    pathIdSuggestions: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
    localNeighbors: List<PathFlowNeighbor> = emptyList(),
): PathFlow {
    val identity = MeshCoreHopIdentity(pathIdSuggestions)
    fun normalize(hops: List<String>): Pair<List<String>, List<String>> =
        if (protocol == NodeProtocol.MESHCORE) identity.normalize(hops) else normalizePathWithWide(hops, protocol)

    // Routes are keyed by their hop keys in contact → us order, so both directions line up on the
    // same columns.
    fun aggregate(paths: List<TimestampedPath>, direction: PathDirection): LinkedHashMap<List<String>, CombinedRouteAgg> {
        val routes = LinkedHashMap<List<String>, CombinedRouteAgg>()
        for (path in paths) {
            val (keys, wide) = normalize(path.hops)
            if (keys.isEmpty() && path.hops.isNotEmpty()) continue
            val weight = inboundObservationWeight(nowMs - path.timestampMs)
            val agg = routes.getOrPut(toContactFirst(keys, direction)) {
                CombinedRouteAgg(
                    weight = 0.0,
                    count = 0,
                    wide = toContactFirst(wide, direction).toMutableList<String?>(),
                    hiddenMin = 0,
                    hiddenMax = 0,
                    lastSeenMs = Long.MIN_VALUE,
                    linkSnrs = MutableList(keys.size + 1) { mutableListOf() },
                )
            }
            agg.weight += weight
            agg.count += 1
            agg.lastSeenMs = maxOf(agg.lastSeenMs, path.timestampMs)
            // Per-link readings count only when the vector has one entry per link and no hop was
            // merged away; they are stored in contact → us order like the keys.
            if (path.linkSnrDb.size == path.hops.size + 1 && keys.size == path.hops.size) {
                val ordered = if (direction == PathDirection.INBOUND) path.linkSnrDb else path.linkSnrDb.asReversed()
                ordered.forEachIndexed { i, snr -> snr?.let { agg.linkSnrs[i].add(it) } }
            }
            wide.forEachIndexed { i, w ->
                val at = if (direction == PathDirection.INBOUND) i else wide.lastIndex - i
                if (w.length > (agg.wide[at]?.length ?: 0)) agg.wide[at] = w
            }
        }
        return routes
    }

    val inbound = aggregate(inboundPaths, PathDirection.INBOUND)
    val outbound = aggregate(outboundPaths, PathDirection.OUTBOUND)

    // The saved outbound route is always drawn; observed outbound paths along it confirm it.
    val savedKey = savedNodeIds?.let { toContactFirst(normalize(it).first, PathDirection.OUTBOUND) }
    if (savedKey != null) {
        val saved = outbound[savedKey]
        if (saved != null) {
            saved.highlighted = true
            saved.confirmed = true
        } else {
            outbound[savedKey] = CombinedRouteAgg(
                weight = outbound.values.minOfOrNull { it.weight } ?: 1.0,
                count = 0,
                wide = savedKey.toMutableList<String?>(),
                hiddenMin = 0,
                hiddenMax = 0,
                lastSeenMs = Long.MIN_VALUE,
                linkSnrs = MutableList(savedKey.size + 1) { mutableListOf() },
                highlighted = true,
                confirmed = false,
            )
        }
    }

    val limit = if (expanded) COMBINED_FLOW_ROUTES_EXPANDED else COMBINED_FLOW_ROUTES
    fun keep(routes: Map<List<String>, CombinedRouteAgg>): CombinedKept {
        val sorted = routes.entries.sortedWith(
            compareByDescending<Map.Entry<List<String>, CombinedRouteAgg>> { it.value.highlighted }
                .thenByDescending { it.value.weight },
        )
        val kept = sorted.take(limit).map { (keys, agg) -> keys.map<String, String?> { it } to agg }
        return CombinedKept(
            entries = kept,
            keptWeight = kept.sumOf { it.second.weight },
            totalWeight = routes.values.sumOf { it.weight },
            totalCount = routes.values.sumOf { it.count },
            routeTotal = routes.size,
        )
    }
    val keptIn = keep(inbound)
    val keptOut = keep(outbound)
    if (keptIn.entries.isEmpty() && keptOut.entries.isEmpty() && !(expanded && localNeighbors.isNotEmpty())) {
        return PathFlow.EMPTY
    }

    // A collapsed route longer than both edges keeps its first and last hops around one ellipsis;
    // null in the chain marks the ellipsis.
    var elided = 0
    val chains = (keptIn.entries.map { PathDirection.INBOUND to it } + keptOut.entries.map { PathDirection.OUTBOUND to it })
        .map { (direction, entry) ->
            val (keys, agg) = entry
            val hidden = keys.size - 2 * COMBINED_FLOW_EDGE_HOPS
            if (!expanded && hidden > 1) {
                elided++
                agg.hiddenMin = hidden
                agg.hiddenMax = hidden
                agg.wide = (agg.wide.take(COMBINED_FLOW_EDGE_HOPS) + listOf(null) + agg.wide.takeLast(COMBINED_FLOW_EDGE_HOPS)).toMutableList()
                CombinedRouteChain(direction, keys.take(COMBINED_FLOW_EDGE_HOPS) + listOf(null) + keys.takeLast(COMBINED_FLOW_EDGE_HOPS), agg)
            } else {
                CombinedRouteChain(direction, keys, agg)
            }
        }

    val columnCount = (chains.maxOfOrNull { it.hopKeys.size } ?: 0) + 2
    val lastColumn = columnCount - 1

    // Nodes are shared per column and key, so routes through the same hop at the same depth merge.
    val nodes = LinkedHashMap<String, CombinedNodeAgg>()
    nodes[CONTACT_ID] = CombinedNodeAgg(PathFlowNodeKind.CONTACT, null, null, column = 0)
    nodes[LOCAL_ID] = CombinedNodeAgg(PathFlowNodeKind.LOCAL, null, null, column = lastColumn)
    val links = LinkedHashMap<Triple<String, String, PathDirection>, CombinedLinkAgg>()
    val routes = mutableListOf<PathFlowRoute>()

    for (chain in chains) {
        val agg = chain.agg
        val ids = chain.hopKeys.mapIndexed { i, key ->
            val column = i + 1
            if (key == null) {
                val id = "ellipsis:$column"
                val node = nodes.getOrPut(id) {
                    CombinedNodeAgg(PathFlowNodeKind.ELLIPSIS, null, null, hiddenMin = agg.hiddenMin, hiddenMax = agg.hiddenMax, column = column)
                }
                node.hiddenMin = minOf(node.hiddenMin, agg.hiddenMin)
                node.hiddenMax = maxOf(node.hiddenMax, agg.hiddenMax)
                id
            } else {
                val id = "hop:$column:$key"
                val node = nodes.getOrPut(id) { CombinedNodeAgg(PathFlowNodeKind.HOP, key, agg.wide[i], column = column) }
                val wide = agg.wide[i]
                if (wide != null && wide.length > (node.displayHop?.length ?: 0)) node.displayHop = wide
                id
            }
        }
        val contactFirst = listOf(CONTACT_ID) + ids + LOCAL_ID
        for (id in contactFirst) {
            val node = nodes.getValue(id)
            node.weight += agg.weight
            node.lastSeenMs = maxOf(node.lastSeenMs, agg.lastSeenMs)
            if (chain.direction == PathDirection.INBOUND) node.inboundWeight += agg.weight else node.outboundWeight += agg.weight
        }
        // Links run in travel order: towards us inbound, towards the contact outbound.
        val travel = if (chain.direction == PathDirection.INBOUND) contactFirst else contactFirst.asReversed()
        travel.zipWithNext().forEachIndexed { i, (from, to) ->
            val link = links.getOrPut(Triple(from, to, chain.direction)) { CombinedLinkAgg(chain.direction) }
            link.weight += agg.weight
            link.count += agg.count
            link.lastSeenMs = maxOf(link.lastSeenMs, agg.lastSeenMs)
            link.highlighted = link.highlighted || agg.highlighted
            // Readings are kept only for routes that were not folded, whose links map one to one.
            if (agg.hiddenMax == 0) {
                val contactFirstIndex = if (chain.direction == PathDirection.INBOUND) i else travel.size - 2 - i
                link.snrs += agg.linkSnrs.getOrNull(contactFirstIndex).orEmpty()
            }
        }
        routes += PathFlowRoute(
            direction = chain.direction,
            nodeIds = ids,
            weight = agg.weight,
            highlighted = agg.highlighted,
            hasEllipsis = chain.hopKeys.any { it == null },
            hiddenHops = agg.hiddenMax,
            confirmed = agg.confirmed || agg.count > 0,
        )
    }

    // The contact's own neighbours sit next to it, each with a small fixed share of the width.
    if (expanded && localNeighbors.isNotEmpty()) {
        val share = (nodes.getValue(CONTACT_ID).weight.takeIf { it > 0.0 } ?: 1.0) * NEIGHBOR_SHARE
        for (neighbor in localNeighbors) {
            val key = neighbor.key.lowercase()
            if (nodes.values.any { it.column == 1 && it.hopKey == key }) continue
            val id = "neighbor:$key"
            // Each band between the contact and a neighbour widens both of them.
            val bands = share * listOf(neighbor.fromContact, neighbor.towardContact).count { it }
            nodes[id] = CombinedNodeAgg(
                PathFlowNodeKind.NEIGHBOR, key, neighbor.displayHex,
                weight = bands, lastSeenMs = neighbor.lastSeenMs, column = 1,
            )
            nodes.getValue(CONTACT_ID).weight += bands
            if (lastColumn < 2) nodes.getValue(LOCAL_ID).column = 2
            if (neighbor.fromContact) {
                links[Triple(CONTACT_ID, id, PathDirection.INBOUND)] = CombinedLinkAgg(
                    PathDirection.INBOUND, weight = share, count = neighbor.observationCount, lastSeenMs = neighbor.lastSeenMs,
                    snrs = listOfNotNull(neighbor.snrFromContactDb).toMutableList(),
                )
            }
            if (neighbor.towardContact) {
                links[Triple(id, CONTACT_ID, PathDirection.OUTBOUND)] = CombinedLinkAgg(
                    PathDirection.OUTBOUND, weight = share, count = neighbor.observationCount, lastSeenMs = neighbor.lastSeenMs,
                    snrs = listOfNotNull(neighbor.snrTowardContactDb).toMutableList(),
                )
            }
        }
    }
    val columns = maxOf(columnCount, nodes.getValue(LOCAL_ID).column + 1)

    // Each column is scaled so its nodes and gaps fit the width; nodes keep their first-seen
    // order, heaviest route first, and the block is centred.
    val spans = HashMap<String, Pair<Float, Float>>()
    val scales = HashMap<Int, Double>()
    nodes.entries.groupBy { it.value.column }.forEach { (column, entries) ->
        val sum = entries.sumOf { it.value.weight }.takeIf { it > 0.0 } ?: 1.0
        val scale = (1.0 - NODE_GAP * (entries.size - 1)) / sum
        scales[column] = scale
        val used = (sum * scale + NODE_GAP * (entries.size - 1)).toFloat()
        var at = (1f - used) / 2f
        for ((id, node) in entries) {
            val width = (node.weight * scale).toFloat()
            spans[id] = at to at + width
            at += width + NODE_GAP
        }
    }

    // Every node hands out its span to its links in two stacks: those towards the contact and
    // those towards us, each ordered by where the other end sits.
    val cursor = HashMap<Pair<String, Boolean>, Float>()
    fun slice(nodeId: String, otherId: String, weight: Double): Pair<Float, Float> {
        val node = nodes.getValue(nodeId)
        val towardsLocal = nodes.getValue(otherId).column > node.column
        val start = cursor.getOrPut(nodeId to towardsLocal) { spans.getValue(nodeId).first }
        val end = start + (weight * scales.getValue(node.column)).toFloat()
        cursor[nodeId to towardsLocal] = end
        return start to end
    }
    val orderedLinks = links.entries.sortedBy { (key, _) -> spans.getValue(key.first).first + spans.getValue(key.second).first }
    val flowLinks = orderedLinks.map { (key, agg) ->
        val (fromId, toId, direction) = key
        val (fromTop, fromBottom) = slice(fromId, toId, agg.weight)
        val (toTop, toBottom) = slice(toId, fromId, agg.weight)
        val fromColumn = nodes.getValue(fromId).column
        val toColumn = nodes.getValue(toId).column
        // A link that skips columns gets a lane in each column it crosses, eased between its ends.
        val crossed = if (toColumn > fromColumn) (fromColumn + 1 until toColumn) else (fromColumn - 1 downTo toColumn + 1)
        val via = crossed.map { column ->
            val t = (column - fromColumn).toFloat() / (toColumn - fromColumn)
            PathFlowLane(column, fromTop + (toTop - fromTop) * t, fromBottom + (toBottom - fromBottom) * t)
        }
        PathFlowLink(
            fromId = fromId,
            toId = toId,
            weight = agg.weight,
            observationCount = agg.count,
            medianSnrDb = median(agg.snrs),
            stale = nowMs - agg.lastSeenMs > COMBINED_FLOW_STALE_MS,
            direction = direction,
            highlighted = agg.highlighted,
            fromTop = fromTop,
            fromBottom = fromBottom,
            toTop = toTop,
            toBottom = toBottom,
            via = via,
        )
    }

    val flowNodes = nodes.map { (id, node) ->
        val (top, bottom) = spans.getValue(id)
        val key = node.hopKey
        PathFlowNode(
            id = id,
            column = node.column,
            kind = node.kind,
            hopKey = key,
            displayHop = node.displayHop,
            label = key?.let { resolvedLabels[it] ?: (node.displayHop ?: it).uppercase() } ?: "",
            weight = node.weight,
            hiddenHopsMin = node.hiddenMin,
            hiddenHopsMax = node.hiddenMax,
            stale = node.kind != PathFlowNodeKind.CONTACT && node.kind != PathFlowNodeKind.LOCAL &&
                nowMs - node.lastSeenMs > COMBINED_FLOW_STALE_MS,
            top = top,
            bottom = bottom,
        )
    }

    val totalWeight = keptIn.totalWeight + keptOut.totalWeight
    return PathFlow(
        nodes = flowNodes,
        links = flowLinks,
        direction = if (keptIn.entries.isNotEmpty()) PathDirection.INBOUND else PathDirection.OUTBOUND,
        columnCount = columns,
        routeCount = routes.size,
        hiddenRouteCount = keptIn.routeTotal + keptOut.routeTotal - routes.size,
        observationCount = keptIn.totalCount + keptOut.totalCount,
        elidedRouteCount = elided,
        coverage = if (totalWeight > 0.0) ((keptIn.keptWeight + keptOut.keptWeight) / totalWeight).toFloat() else 1f,
        routes = routes,
    )
}

/** Hop lists in contact → us order: inbound paths already are, outbound ones are reversed. */
private fun <T> toContactFirst(hops: List<T>, direction: PathDirection): List<T> =
    if (direction == PathDirection.INBOUND) hops else hops.asReversed().toList()
