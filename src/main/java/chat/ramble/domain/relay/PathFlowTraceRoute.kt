/*
 * Builds and edits a Direct Trace route over a PathFlow graph, holding only the middle hop ids of
 * the outbound and inbound legs. The `best` and `forOutboundEdit` factories seed a route from the
 * flow's recorded routes, and editing methods return modified copies. `outLine`/`backLine` add the
 * local, contact or turnaround endpoints, and `alternatesAt` uses those full lines to find
 * neighbors. Serialization turns hop ids into hex, preferring `picks`. `remap` moves the route
 * onto another flow by hop key. Every method that takes a flow expects the flow whose node ids
 * `out` and `back` hold.
 */
package chat.ramble.domain.relay

/**
 * A path-flow view recast as a builder for a Direct Trace. The full legs
 * include the endpoints (local … turnaround … local); this type holds only
 * the middle hops so editing stays index-stable.
 *
 * [best] derives the opening suggestion from a flow, and everything else —
 * moving a hop, inserting one at a slot, removing it, serializing to trace
 * hashes — is a method here.
 *
 * `picks` holds operator choices of a disambiguated hop; the committed hash
 * prefers the pick over the derived hex.
 */
data class PathFlowTraceRoute(
    val out: List<String> = emptyList(),
    val back: List<String> = emptyList(),
    /** Contacts turn traces around; companions just listen. */
    val isRepeaterContact: Boolean = true,
    /** nodeId -> committed hex for hops the operator disambiguated by hand. */
    val picks: Map<String, String> = emptyMap(),
    /** One-way path: no inbound leg exists and none may be added. */
    val outboundOnly: Boolean = false,
) {
    /**
     * `index` is the slot within its own leg, while `number` runs across both legs.
     */
    data class Marker(
        val leg: TraceLeg,
        val index: Int,
        val nodeId: String,
        /** 1-based position across both legs. */
        val number: Int,
    )

    /** Records the operator's hex for [nodeId], lowercased. */
    fun withPick(nodeId: String, hex: String): PathFlowTraceRoute =
        copy(picks = picks + (nodeId to hex.lowercase()))

    /** Hop node ids in route order (outbound, then inbound), without repeats. */
    fun hopNodeIds(): List<String> = (out + back).distinct()

    /** Turnaround node, if any (the contact itself for repeater contacts). */
    fun turnaroundId(flow: PathFlow): String? =
        if (isRepeaterContact) contactId(flow) else out.lastOrNull()

    /** Hop markers with 1-based numbers continuous over out-then-back. */
    fun markers(): List<Marker> = buildList {
        /**
         * Outbound hops are numbered first, so out [a, b] gives numbers 1 and 2.
         */
        out.forEachIndexed { i, id -> add(Marker(TraceLeg.OUT, i, id, i + 1)) }
        /**
         * Inbound numbers continue after the outbound count: with two outbound hops, back [c, d,
         * e] gets 3, 4 and 5.
         */
        back.forEachIndexed { i, id -> add(Marker(TraceLeg.BACK, i, id, out.size + i + 1)) }
    }

    /** Full outbound line, endpoints included. */
    fun outLine(flow: PathFlow): List<String> {
        // Without a LOCAL node there is no line at all, even when hops exist.
        val local = localId(flow) ?: return emptyList()
        return if (isRepeaterContact) listOf(local) + out + listOfNotNull(contactId(flow))
        else listOf(local) + out // last hop is the turnaround
    }

    /** Full inbound line (turnaround first), endpoints included. */
    fun backLine(flow: PathFlow): List<String> {
        // A one-way route has no inbound line, even when `back` holds ids.
        if (outboundOnly) return emptyList()
        val local = localId(flow) ?: return emptyList()
        // For a companion the turnaround is the last outbound hop, so an empty `out` also gives an
        // empty inbound line.
        val turnaround = turnaroundId(flow) ?: return emptyList()
        return listOf(turnaround) + back + local
    }

    // --- Editing -------------------------------------------------------------

    fun move(flow: PathFlow, leg: TraceLeg, index: Int, nodeId: String): PathFlowTraceRoute {
        // Only HOP nodes of this flow can fill a slot; anything else leaves the route unchanged.
        if (!isHop(flow, nodeId)) return this
        return when (leg) {
            // Replaces an existing slot and never grows the leg; an out-of-range index returns the
            // route unchanged.
            TraceLeg.OUT -> if (index in out.indices) copy(out = out.replaceAt(index, nodeId)) else this
            TraceLeg.BACK -> if (index in back.indices) copy(back = back.replaceAt(index, nodeId)) else this
        }
    }

    /** Inserts at the slot, clamped so a companion's turnaround hop stays last. */
    fun insert(flow: PathFlow, leg: TraceLeg, index: Int, nodeId: String): PathFlowTraceRoute {
        if (!isHop(flow, nodeId)) return this
        return when (leg) {
            // For a companion the upper bound is one less than the size, so a hop never lands
            // after the turnaround. With out [a, b, t], index 5 clamps to 2, giving [a, b, x, t].
            // When `out` is empty the bound is 0.
            TraceLeg.OUT -> copy(out = out.insertAt(index.coerceIn(0, if (isRepeaterContact) out.size else (out.size - 1).coerceAtLeast(0)), nodeId))
            TraceLeg.BACK -> copy(back = back.insertAt(index.coerceIn(0, back.size), nodeId))
        }
    }

    fun remove(leg: TraceLeg, index: Int): PathFlowTraceRoute = when (leg) {
        // A companion needs its last outbound hop as the turnaround.
        TraceLeg.OUT -> if (index in out.indices && (isRepeaterContact || out.size != 1)) {
            // For a companion this branch is reached only when `out` has two or more hops, so the
            // turnaround can't be removed as the sole hop.
            copy(out = out.filterIndexed { i, _ -> i != index })
        } else this
        TraceLeg.BACK -> if (index in back.indices) copy(back = back.filterIndexed { i, _ -> i != index }) else this
    }

    /**
     * Works because a refused `remove` returns this same instance, while an allowed removal
     * returns a shorter list that is never equal.
     */
    fun canRemove(leg: TraceLeg, index: Int): Boolean = remove(leg, index) != this

    // --- Alternates ----------------------------------------------------------

    /**
     * Alternates for the hop at a slot: other hop nodes of this flow linked
     * to both pinned neighbors (where present), strongest weight first.
     */
    fun alternatesAt(flow: PathFlow, leg: TraceLeg, index: Int): List<String> {
        // Slot `index` in a leg sits at `index + 1` in the full line, because the line starts with
        // an endpoint.
        val line = if (leg == TraceLeg.OUT) outLine(flow) else backLine(flow)
        val insertAt = index + 1
        // An empty line, for example when no LOCAL node exists, makes every slot invalid.
        if (insertAt !in line.indices) return emptyList()
        val before = line.getOrNull(index)
        // For out [h1, h2] on a repeater contact, the line is [local, h1, h2, contact]. Slot 0
        // gives before = local and after = h2. For a companion's last hop the line ends there, so
        // the contact is used as the after neighbor.
        val after = line.getOrNull(index + 2)
            ?: if (leg == TraceLeg.OUT && !isRepeaterContact) contactId(flow) else null

        // Links count in both directions, so a candidate qualifies whichever way its link to a
        // neighbor was recorded.
        val adjacent = buildMap<String, MutableSet<String>> {
            flow.links.forEach { link ->
                getOrPut(link.fromId) { mutableSetOf() } += link.toId
                getOrPut(link.toId) { mutableSetOf() } += link.fromId
            }
        }

        // The hop already in the slot is excluded. A null neighbor imposes no constraint.
        return flow.nodes
            .filter { it.kind == PathFlowNodeKind.HOP && it.id != line[insertAt] }
            .filter { candidate ->
                val links = adjacent[candidate.id].orEmpty()
                (before == null || links.contains(before)) &&
                    (after == null || links.contains(after))
            }
            .sortedByDescending { it.weight }
            .map { it.id }
    }

    // --- Validation ----------------------------------------------------------

    /** Why a share wouldn't work cleanly; null when it will. */
    fun problem(): String? = when {
        // Repeater contacts turn the trace themselves, so they never need an outbound hop.
        isRepeaterContact -> null
        out.isEmpty() -> "Companions don't answer traces — it needs a repeater before the contact to turn at."
        else -> null
    }

    // --- Serialization -------------------------------------------------------

    /** Hex per outbound middle hop, in order; picks win over derived hex. */
    fun outboundHops(flow: PathFlow): List<String> = out.mapNotNull { hex(flow, it) }

    /**
     * Inbound hops for the share payload: null when there is no return path,
     * or when a companion's turnaround hop has no hex.
     */
    fun returnHops(flow: PathFlow): List<String>? {
        // Hops without hex are dropped rather than failing the whole leg.
        val back = back.mapNotNull { hex(flow, it) }
        if (isRepeaterContact) return back.takeIf { it.isNotEmpty() }
        // A companion's return path starts at its turnaround hop, so that hop's hex is prepended.
        // If that hex is missing, there is no usable return.
        val turnaroundHex = out.lastOrNull()?.let { hex(flow, it) } ?: return null
        return listOf(turnaroundHex) + back
    }

    /**
     * Whether a confirmed, complete outbound route of [flow] matches the
     * outbound leg (for companions, as a strict prefix).
     */
    fun outConfirmed(flow: PathFlow): Boolean {
        // Route node ids are stored reversed against line order, so each route is reversed before
        // comparison.
        val line = out
        // For a companion, out [a, b] matches the reversed route [a, b, c] but not [a, b], because
        // the route must also reach past the turnaround.
        return flow.routes.any { route ->
            route.direction == PathDirection.OUTBOUND && route.confirmed && !route.hasEllipsis &&
                route.nodeIds.asReversed().let { nodes ->
                    if (isRepeaterContact) nodes == line
                    else nodes.size > line.size && nodes.subList(0, line.size) == line
                }
        }
    }

    /** Maps the hops onto [to] by hop key (same column first); null when one doesn't resolve. */
    fun remap(from: PathFlow, to: PathFlow): PathFlowTraceRoute? {
        // Any hop id missing from `from`, or lacking a hop key, makes the whole remap return null.
        val fromById = from.nodes.associateBy { it.id }
        val map = buildMap {
            for (id in hopNodeIds()) {
                val node = fromById[id] ?: return null
                val key = node.hopKey ?: return null
                // A match in the same column is preferred, so repeated hop keys at different
                // positions map to their own nodes.
                val match = to.nodes.firstOrNull { it.kind == PathFlowNodeKind.HOP && it.hopKey == key && it.column == node.column }
                    ?: to.nodes.firstOrNull { it.kind == PathFlowNodeKind.HOP && it.hopKey == key }
                    ?: return null
                put(id, match.id)
            }
        }
        // `getValue` can't miss, because every id in `out` and `back` was put in `map`. Picks for
        // ids outside the route keep their old key.
        return copy(
            out = out.map { map.getValue(it) },
            back = back.map { map.getValue(it) },
            picks = picks.mapKeys { (id, _) -> map[id] ?: id },
        )
    }

    /**
     * The operator's pick wins over the hex derived from the node.
     */
    private fun hex(flow: PathFlow, nodeId: String): String? = picks[nodeId] ?: hopHex(flow, nodeId)

    companion object {
        /**
         * Seeds a trace builder from the flow's complete hop-only routes,
         * ranked highlighted outbound first, then by weight per hop.
         */
        fun best(flow: PathFlow, isRepeaterContact: Boolean): PathFlowTraceRoute {
            // Routes with hidden hops, or with any non-HOP node, are never considered.
            val usable = flow.routes.filter { !it.hasEllipsis && it.nodeIds.all { id -> isHop(flow, id) } }
            // The highlighted flag only ranks outbound routes. Otherwise routes rank by weight per
            // hop plus one, so weight 12 over 3 hops scores 12/4 = 3.
            fun bestRanked(direction: PathDirection): List<PathFlowRoute> = usable
                .filter { it.direction == direction }
                .sortedWith(
                    compareByDescending<PathFlowRoute> { it.highlighted && direction == PathDirection.OUTBOUND }
                        .thenByDescending { it.weight / (it.nodeIds.size + 1) },
                )

            val bestOutbound = bestRanked(PathDirection.OUTBOUND)
            val bestInbound = bestRanked(PathDirection.INBOUND)
            // Route node ids are reversed against line order.
            val lines = (bestOutbound + bestInbound).map { it.nodeIds.asReversed() }

            // Companions need a non-empty outbound line to turn at.
            val outboundLine = if (!isRepeaterContact) {
                // Outbound candidates come before inbound ones, so an inbound route is used only
                // when no outbound one qualifies.
                lines.firstOrNull { it.isNotEmpty() } ?: emptyList()
            } else {
                lines.firstOrNull() ?: emptyList()
            }
            val turnaround = if (!isRepeaterContact) {
                // The turnaround is matched by hop key, not node id, so an inbound route through a
                // different node with the same key still qualifies.
                outboundLine.lastOrNull()?.let { hopKey(flow, it) }
            } else {
                null
            }
            val turnaroundInbound = if (turnaround == null) {
                null
            } else {
                // An inbound route counts only if its first node shares the turnaround's hop key.
                bestInbound.firstOrNull { it.nodeIds.firstOrNull()?.let { id -> hopKey(flow, id) } == turnaround }
            }
            val inboundLine = when {
                // `drop(1)` removes the turnaround, because `returnHops` adds it back. Without a
                // matching inbound route, the outbound line minus its turnaround is mirrored: [a,
                // b, t] gives back [b, a].
                !isRepeaterContact -> turnaroundInbound?.nodeIds?.drop(1) ?: outboundLine.dropLast(1).asReversed()
                else -> bestInbound.firstOrNull()?.nodeIds ?: outboundLine.asReversed()
            }
            return PathFlowTraceRoute(
                out = outboundLine.toList(),
                back = inboundLine.toList(),
                isRepeaterContact = isRepeaterContact,
            )
        }

        /**
         * The edit-outbound-only seed: the saved outbound line's middle hops
         * when none are hidden and all are hops, else the flow's best
         * outbound line.
         */
        fun forOutboundEdit(flow: PathFlow): PathFlowTraceRoute {
            // A saved line is used only if no stop hides hops and every middle id is a HOP node.
            val saved = flow.savedOutboundLine()
                ?.takeUnless { line -> line.stops.any { it.hiddenHops > 0 } }
                ?.nodeIds?.let { ids -> ids.subList(1, ids.size - 1) }
                ?.takeIf { middle -> middle.all { id -> isHop(flow, id) } }
            // When the saved line is rejected, the outbound leg of the repeater-style seed is used
            // instead.
            val out = saved ?: best(flow, isRepeaterContact = true).out
            return PathFlowTraceRoute(out = out, isRepeaterContact = true, outboundOnly = true)
        }

        private fun isHop(flow: PathFlow, nodeId: String) =
            flow.nodes.any { it.id == nodeId && it.kind == PathFlowNodeKind.HOP }
        private fun hopKey(flow: PathFlow, nodeId: String) =
            flow.nodes.firstOrNull { it.id == nodeId }?.hopKey
        private fun contactId(flow: PathFlow) =
            flow.nodes.firstOrNull { it.kind == PathFlowNodeKind.CONTACT }?.id
        private fun localId(flow: PathFlow) =
            flow.nodes.firstOrNull { it.kind == PathFlowNodeKind.LOCAL }?.id

        private fun hopHex(flow: PathFlow, nodeId: String): String? {
            val node = flow.nodes.firstOrNull { it.id == nodeId } ?: return null
            if (node.kind != PathFlowNodeKind.HOP) return null
            // The display hex is preferred, with the hop key as fallback. Non-HOP nodes yield
            // null, so they are skipped during serialization.
            return node.displayHop ?: node.hopKey
        }

        // Returns a new list and leaves the receiver untouched.
        private fun <T> List<T>.replaceAt(index: Int, value: T) =
            mapIndexed { i, item -> if (i == index) value else item }

        // Copies before inserting, so the route's existing list is never mutated.
        private fun <T> List<T>.insertAt(index: Int, value: T) =
            toMutableList().apply { add(index, value) }
    }
}
