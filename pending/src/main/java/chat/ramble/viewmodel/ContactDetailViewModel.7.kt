/*
 * Turns a selected link in a contact's route diagram into a thirty-day history and supplies route
 * helpers for that diagram. linkHistory maps the link's two nodes to durable endpoints, then picks
 * the networks to search. It merges stored path observations with legs from recent outgoing
 * traces, which are gathered only for MeshCore contacts, and removes duplicates before building
 * the history. The other methods choose the route to highlight and find trace segments with no
 * neighbor-graph edge. They read shared view-model state (flow, contact, graph, self node) as
 * current snapshots, and the latter keeps a four-entry memo.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.PathLinkEnd
import chat.ramble.domain.relay.PathLinkHistory
import chat.ramble.domain.relay.PathLinkObservation
import chat.ramble.domain.relay.TraceSegment
import chat.ramble.domain.relay.buildPathLinkHistory
import chat.ramble.domain.relay.unobservedLinks
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ContactDetailViewModel : BaseViewModel() {
    /**
     * Per-link detail history: every recorded path (contact-reported path observations plus direct-send
     * trace observations) for the specific [link], stamped with timestamps and the contact's protocol.
     * Null when the link can't be resolved to a real edge or no network is known for the contact.
     */
    suspend fun linkHistory(link: PathFlowLink): PathLinkHistory? =
        withContext(Dispatchers.Default) {
            val flow = expandedPathFlow.value
            // Suspends until a non-null contact is present. The flow was read just before, so both
            // come from roughly the same moment.
            val contact = contact.filterNotNull().first()
            // A link whose ids are not nodes of the current expanded flow has no history, so the
            // result is null.
            val fromNode = flow.nodes.firstOrNull { it.id == link.fromId } ?: return@withContext null
            val toNode = flow.nodes.firstOrNull { it.id == link.toId } ?: return@withContext null
            val fromEnd = linkEndFor(fromNode, contact) ?: return@withContext null
            val toEnd = linkEndFor(toNode, contact) ?: return@withContext null

            // When unknownRepeater is set, only its network is searched. Otherwise every network
            // where the contact has a presence is searched.
            val networkIds = unknownRepeater?.let { listOf(it.networkId) }
                ?: contactRepository.observePresences(contactId).first().map { it.networkId }
            if (networkIds.isEmpty()) return@withContext null

            val nowMs = currentTimeMs()
            // 30 days of history.
            val cutoffMs = nowMs - 2_592_000_000L

            val contactObservations =
                pathObservationRepository.getForNetworksSince(networkIds, cutoffMs)

            // Direct-send trace legs are merged with the stored contact observations. Trace legs are
            // MeshCore only, so look them up only when this contact is a MeshCore node.
            // De-duplicate by contact+direction+timestamp+hops so an observation present in both
            // sources is counted once.
            val traceObservations = if (contact.protocol == NodeProtocol.MESHCORE) {
                meshCoreTraceObservations(networkIds)
            } else {
                emptyList()
            }
            // The keys are lists, so they compare element by element. filter keeps only the first
            // occurrence, and trace observations come first in the concatenation. So when a trace
            // leg and a stored observation share contact, direction, timestamp and hops, the trace
            // copy is kept.
            val seen = HashSet<List<Any?>>()
            val observations = (traceObservations + contactObservations).filter {
                seen.add(listOf(it.contactId, it.direction, it.timestampMs, it.hops))
            }

            // The diagram corpus is passed only for MeshCore contacts; every other protocol gets
            // null.
            buildPathLinkHistory(
                observations = observations,
                fromEnd = fromEnd,
                toEnd = toEnd,
                protocol = contact.protocol,
                nowMs = nowMs,
                corpus = if (contact.protocol == NodeProtocol.MESHCORE) diagramCorpus.value else null,
            )
        }

    /**
     * All MeshCore direct-send trace path observations recorded over [networkIds], taken from the
     * recent outgoing traceroutes of each network. Each observation is stamped with when its trace ran
     * ([TimestampedPath.timestampMs]); legs without any hardware SNR reading are skipped. Contacts are
     * resolved from the full local set (not just the current network's).
     */
    private suspend fun meshCoreTraceObservations(
        networkIds: List<String>,
    ): List<PathLinkObservation> {
        // Senders are looked up across every local contact, so a trace sent from a contact known
        // on another network still resolves.
        val contactsById = contactRepository.getAll().associateBy { it.id }
        val observations = mutableListOf<PathLinkObservation>()
        for (networkId in networkIds) {
            // first() takes only the current emission, at most 500 traceroutes per network.
            val recent = activityRepository
                .observeRecentTraceroutesForNetwork(networkId, limit = 500)
                .first()
            for (r in recent) {
                if (!r.isOutgoing) continue
                // Incoming traces, and traces whose sender id is missing or unknown, add nothing.
                val c = r.fromContactId?.let { contactsById[it] } ?: continue
                fun add(leg: TimestampedPath?, direction: PathDirection) {
                    // Require at least one real hardware SNR reading rather than a non-null array.
                    if (leg == null || leg.linkSnrDb.none { it != null }) return
                    observations += PathLinkObservation(
                        contactId = c.id,
                        contactPublicKeyHex = c.hexUserId,
                        contactType = c.role.name,
                        timestampMs = leg.timestampMs,
                        direction = direction,
                        hops = leg.hops,
                        linkSnrDb = leg.linkSnrDb,
                    )
                }
                // Each leg is checked on its own, so one trace yields zero, one or two
                // observations.
                add(meshCoreTraceOutboundLeg(r, c), PathDirection.OUTBOUND)
                add(meshCoreTraceReturnLeg(r, c), PathDirection.INBOUND)
            }
        }
        return observations
    }

    // Resolve a diagram node to a durable link endpoint. Intermediate hops use their full hopKey,
    // falling back to the short displayHop label.
    private fun linkEndFor(node: PathFlowNode, contact: Contact): PathLinkEnd? = when (node.kind) {
        PathFlowNodeKind.LOCAL -> PathLinkEnd.Local
        // If both hopKey and displayHop are null, the node has no endpoint and linkHistory returns
        // null.
        PathFlowNodeKind.HOP, PathFlowNodeKind.NEIGHBOR -> (node.hopKey ?: node.displayHop)?.let { PathLinkEnd.Hop(it) }
        // includePrecommitPath is true for every non-MeshCore contact and for MeshCore repeaters.
        // It is false for any other MeshCore role.
        PathFlowNodeKind.CONTACT -> PathLinkEnd.Subject(
            id = contact.id,
            publicKeyHex = contact.hexUserId,
            includePrecommitPath = contact.protocol != NodeProtocol.MESHCORE || contact.role == ContactRole.REPEATER,
        )
        // These nodes have no durable endpoint, so links touching them never get a history.
        PathFlowNodeKind.ELLIPSIS, PathFlowNodeKind.INTERNET -> null
    }

    /** Best route to highlight in [flow]; repeater subjects force route substitution. */
    fun bestSankeyTrace(flow: PathFlow): PathFlowTraceRoute =
        PathFlowTraceRoute.best(flow, forceRouteSubst = isRepeaterContact())

    /**
     * Trace hop-to-hop segments that have no neighbor-graph edge. Memoized against (route, flow,
     * graph, local id, contact id), keeping the four most recent results.
     */
    fun unobservedTraceLinks(route: PathFlowTraceRoute, flow: PathFlow): List<TraceSegment> {
        val graph = neighborGraph.value
        val subject = contact.value
        val selfHexId = selfNodeOnPrimaryNetwork.value?.hexId
        // Every input to unobservedLinks is part of the key, so a change in the route, flow,
        // graph, self id or contact misses the memo and recomputes.
        val key = UnobservedLinksKey(route, flow, graph, selfHexId, subject?.hexUserId)
        return unobservedLinksMemo.firstOrNull { it.first == key }?.second ?: run {
            val value = unobservedLinks(
                route, flow, graph, selfHexId, subject?.hexUserId, subject?.protocol == NodeProtocol.MESHCORE,
            )
            // The new result goes to the front and take(4) drops the oldest. A hit does not move
            // its entry, so eviction follows insertion order.
            unobservedLinksMemo = (listOf(key to value) + unobservedLinksMemo).take(4)
            value
        }
    }

    /**
     * Hop-to-hop route from the outbound edit Sankey up to the subject, built by the shared
     * [PathFlowTraceRoute.forOutboundEdit] builder.
     */
    fun outboundEditRoute(flow: PathFlow): PathFlowTraceRoute? = PathFlowTraceRoute.forOutboundEdit(flow)
}
