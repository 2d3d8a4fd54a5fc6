/*
 * Builds path-flow diagrams for one contact from traceroute and path-discovery activity, and
 * starts discovery sends through the node chosen by resolvePreferredRoute. Each activity record is
 * split into an outbound leg and an inbound or return leg, as TimestampedPath values with
 * lowercased hop ids. Each leg's per-link SNR list is one entry longer than its hop list, because
 * the last link's SNR is appended. Live and stored legs are merged without duplicates, then
 * CombinedFlowEvidence.toFlow builds a PathFlow, and withDistances can add per-link distances.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.RouteHop
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.formatBetween
import chat.ramble.domain.model.isDiscoveredPathRecord
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowNeighbor
import chat.ramble.domain.relay.buildCombinedPathFlow
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.relay.withLinkDistances
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ContactDetailViewModel
internal constructor(
    private val nodeManager: NodeManager,
        private val traceroutePeekStore: TraceroutePeekStore,
    ) : BaseViewModel() {
        // Target id passed to both discovery sends.
        private val contactId: String

        fun sendFloodDiscovery() {
            viewModelScope.launch {
                // Only the second component of the preferred route is used, as the node id. With
                // no route, or no meshcore handle for that node, the send is skipped silently.
                val (_, nodeId) = resolvePreferredRoute() ?: return@launch
                val meshcore = nodeManager.getProtocol(nodeId)?.meshcore ?: return@launch
                meshcore.sendFloodDiscovery(contactId)
            }
        }

        val pathDiscoveryAvailable: StateFlow<Boolean>

        fun sendPathDiscovery() {
            viewModelScope.launch {
                val (_, nodeId) = resolvePreferredRoute() ?: return@launch
                val meshcore = nodeManager.getProtocol(nodeId)?.meshcore ?: return@launch
                // A null result ends the coroutine before anything is recorded.
                val resultHex = meshcore.sendPathDiscovery(contactId) ?: return@launch
                // The peek store is started only when a contact is loaded, but trackTest below
                // runs either way.
                contact.value?.let { traceroutePeekStore.begin(it, resultHex) }
                trackTest("discovery", resultHex)
            }
        }

        private fun tracerouteInboundLeg(record: ActivityRecord): TimestampedPath? {
            if (record.packetType != ActivityType.TRACEROUTE) return null
            // An outgoing record's inbound leg is its route-back data, and an incoming record's
            // inbound leg is its route data.
            val legHops =
                parseRouteHops(if (record.isOutgoing) record.routeBackData else record.routeData)
            val hopList = legHops.map { it.hexId.lowercase() }
            // A ffffffff hop anywhere rejects the whole leg.
            if ("ffffffff" in hopList) return null
            // An empty leg still counts as a direct path, except for an outgoing record with no
            // round-trip time.
            if (hopList.isEmpty() && record.isOutgoing && record.roundTripMs == null) return null
            // rxSnr is appended as the final link; for example, hops [a1, b2] with SNRs [5, null]
            // and rxSnr 7 give [5, null, 7].
            return TimestampedPath(
                hops = hopList,
                timestampMs = record.timestampMs,
                linkSnrDb = legHops.map { it.snrDb } + record.rxSnr,
            )
        }

        /** Return leg of our traceroute, read from the route-back data. */
        private fun meshCoreTraceReturnLeg(
            record: ActivityRecord,
            contact: Contact,
        ): TimestampedPath? {
            // Requires an outgoing traceroute that has a round-trip time and route-back hops, and
            // at least one known SNR.
            if (record.packetType != ActivityType.TRACEROUTE || !record.isOutgoing) return null
            record.roundTripMs ?: return null
            val legHops = parseRouteHops(record.routeBackData)
            if (legHops.isEmpty()) return null
            if (record.rxSnr == null && legHops.all { it.snrDb == null }) return null
            val legHopIds = legHops.map { it.hexId.lowercase() }
            val legLinkSnr = legHops.map { it.snrDb }
            // For a repeater, the route-back hops are used as they stand.
            if (contact.role == ContactRole.REPEATER) {
                return TimestampedPath(
                    hops = legHopIds,
                    timestampMs = record.timestampMs,
                    linkSnrDb = legLinkSnr + record.rxSnr,
                )
            }
            // Otherwise the target id from the payload meta is put first, with a null SNR for the
            // link into it. For example, target ab, hop c3 with SNR 4 and rxSnr 6 give hops [ab,
            // c3] and SNRs [null, 4, 6]. With no meta or target id there is no leg.
            val meta = PathTestMeta.fromJson(record.payloadJson)
            val targetHopId = meta?.targetHex?.lowercase() ?: return null
            return TimestampedPath(
                hops = listOf(targetHopId) + legHopIds,
                timestampMs = record.timestampMs,
                linkSnrDb = listOf<Float?>(null) + legLinkSnr + record.rxSnr,
            )
        }

        /** Outbound leg: the stored candidate route, or the traced hops where those can stand for it. */
        private fun meshCoreTraceOutboundLeg(r: ActivityRecord, contact: Contact): TimestampedPath? {
            val pathDiscoverySuccess = isDiscoveredPathRecord(r)
            // Requires either a round-trip time or a discovered-path record.
            if (r.roundTripMs == null && !pathDiscoverySuccess) return null
            val tracedHops = parseRouteHops(r.routeData)
            val meta = PathTestMeta.fromJson(r.payloadJson)
            val route =
                meta?.candidateOutbound
                    ?: run {
                        // Without a stored candidate route, fall back to the traced hops.
                        val canUseTraceAsRoute =
                            contact.role == ContactRole.REPEATER ||
                                isPathDiscoveryRecord(r) ||
                                pathDiscoverySuccess
                        // Traced hops stand in for the route only for repeaters or discovery
                        // records.
                        if (!canUseTraceAsRoute) return null
                        tracedHops.map { it.hexId }
                    }
            val hops = normalizeOutboundPath(route, contact)
            // An empty normalized route keeps one link, scored with targetSnr.
            return if (hops.isEmpty()) {
                // No repeaters in the route: only the link to the target.
                TimestampedPath(
                    hops = emptyList(),
                    timestampMs = r.timestampMs,
                    linkSnrDb = listOf(r.targetSnr),
                )
            } else {
                TimestampedPath(
                    hops = hops,
                    timestampMs = r.timestampMs,
                    linkSnrDb = meshCoreOutboundLinkSnr(hops, tracedHops, r.targetSnr),
                )
            }
        }

        /** Per-hop outbound SNRs from a completed trace along [hops]. */
        private fun meshCoreOutboundLinkSnr(
            hops: List<String>,
            traced: List<RouteHop>,
            targetSnr: Float?,
        ): List<Float?> {
            // SNRs are kept only when traced hops line up one-to-one with the route; in any other
            // case the leg has an empty SNR list.
            if (traced.size != hops.size) return emptyList()
            // Matching is by prefix after lowercasing, so traced A1FF matches route hop a1.
            val alignedId =
                traced.indices.all { i ->
                    traced[i].hexId.lowercase().startsWith(hops[i])
                }
            if (!alignedId) return emptyList()
            // If every SNR is null, the list is dropped instead of filling it with nulls.
            val hasLinkSnr = traced.any { it.snrDb != null } || targetSnr != null
            if (!hasLinkSnr) return emptyList()
            // For example, traced SNRs [3, null] and targetSnr 5 give [3, null, 5].
            return traced.map { it.snrDb } + targetSnr
        }

        // Generic outbound traceroute leg from route data, with targetSnr as the last link.
        private fun tracerouteOutboundLeg(record: ActivityRecord): TimestampedPath? {
            if (record.packetType != ActivityType.TRACEROUTE || !record.isOutgoing) return null
            val legHops = parseRouteHops(record.routeData)
            val hopList = legHops.map { it.hexId.lowercase() }
            if ("ffffffff" in hopList) return null
            if (hopList.isEmpty() && record.roundTripMs == null) return null
            return TimestampedPath(
                hops = hopList,
                timestampMs = record.timestampMs,
                linkSnrDb = legHops.map { it.snrDb } + record.targetSnr,
            )
        }

        private fun mergePathObservations(
            live: List<TimestampedPath>,
            stored: List<TimestampedPath>,
        ): List<TimestampedPath> {
            // When either input is empty, the other list is returned as it is, without copying.
            if (stored.isEmpty()) return live
            if (live.isEmpty()) return stored
            // Duplicates are keyed by timestamp plus hop list. Live entries are added first, so a
            // live leg wins over a stored leg with the same key.
            val seen = HashSet<Pair<Long, List<String>>>(live.size + stored.size)
            val paths = ArrayList<TimestampedPath>(live.size + stored.size)
            for (p in live) {
                if (seen.add(p.timestampMs to p.hops)) paths.add(p)
            }
            for (p in stored) {
                if (seen.add(p.timestampMs to p.hops)) paths.add(p)
            }
            return paths
        }

        private fun CombinedFlowEvidence.toFlow(
            expanded: Boolean,
            neighbors: List<PathFlowNeighbor> = emptyList(),
        ): PathFlow {
            // No contact, or no paths and no neighbors, gives the empty flow.
            val c = contact ?: return PathFlow.EMPTY
            if (inbound.isEmpty() && outbound.isEmpty() && neighbors.isEmpty()) {
                return PathFlow.EMPTY
            }
            // The current time is read here, so each rebuild uses a fresh now.
            return buildCombinedPathFlow(
                inboundPaths = inbound,
                outboundPaths = outbound,
                nowMs = currentTimeMs(),
                expanded = expanded,
                protocol = c.protocol,
                resolvedLabels = labels,
                savedNodeIds = saved,
                pathIdSuggestions = corpus,
                localNeighbors = neighbors,
            )
        }

        // Node positions come from the placement, and each link's distance text is formatted in
        // the placement's unit.
        private fun PathFlow.withDistances(placer: FlowNodePlacement): PathFlow =
            withLinkDistances(placer.positionOf) { a, b ->
                formatBetween(placer.unit, a, b)
            }

        val combinedPathFlow: StateFlow<PathFlow>

        val expandedPathFlow: StateFlow<PathFlow>

        val expandedPathMap: StateFlow<PathFlowMap>
    }
