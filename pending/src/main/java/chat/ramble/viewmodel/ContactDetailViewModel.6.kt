/*
 * Backs a contact detail screen by holding the viewed contact, all contacts and their presences as
 * StateFlows, and by turning chosen paths into trace requests. testPath, sendComposedTrace and
 * sendSankeyTrace all end the same way: they widen the hops, build a plan with buildTracePlan and
 * pass it to dispatchTrace. Any null along that chain stops the action silently or returns false.
 * contactForNode and unknownRepeaterForNode resolve path-flow nodes, choosing MeshCore path-byte
 * matching or hex matching by the viewed contact's protocol. The suspend helpers read the
 * repository on Dispatchers.Default.
 */
package chat.ramble.viewmodel

import android.app.Application
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.ReturnLegChoice
import chat.ramble.domain.relay.TraceHopChoice
import chat.ramble.domain.relay.buildTracePlan
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.relay.meshCoreContactsMatchingPathByte
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.relay.widenPathHops
import chat.ramble.domain.repository.ContactRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Every action reads the current value of these flows, so each result reflects the snapshot the
 * flows hold at the moment of the call.
 */
class ContactDetailViewModel(
    app: Application
) : BaseViewModel(app) {

    internal val contactRepository: ContactRepository

    /** The contact being viewed. */
    private val contact: StateFlow<Contact?>

    /**
     * Full contact list used for hop widening and for resolving path-flow nodes.
     */
    private val contacts: StateFlow<List<Contact>>

    private val presences: StateFlow<List<ContactNetworkPresence>>

    /**
     * Passed unchanged to both hop-resolution helpers in contactForNode.
     */
    private val restrictToContactIds: StateFlow<Set<String>>

    /** Id of the local node's own contact, if known. */
    private val myContactId: StateFlow<String?>

    /** Primary presence for this contact. */
    internal val primaryPresence: StateFlow<ContactNetworkPresence?>

    /** Presences of relay contacts, keyed by contact id. */
    internal val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>>

    /**
     * Read as a one-time snapshot by sendSankeyTrace and traceHopChoices to turn route node ids
     * into hops.
     */
    val expandedPathFlow: StateFlow<PathFlow>

    /** Inbound, outbound and suggested path candidates for this contact. */
    val pathSectionState: StateFlow<ContactPathSectionState>

    /**
     * Maps each lowercase hexUserId to a contact's shortLabel, considering only contacts of the
     * given protocol. For example, two contacts keyed "ab12" last seen at 100 and 200 leave the
     * label of the one seen at 200.
     */
    internal fun hopLabelsFor(
        protocol: NodeProtocol,
        allContacts: List<Contact>,
        presenceByContact: Map<String, ContactNetworkPresence>
    ): Map<String, String> {
        // MeshCore always yields an empty map, whatever contacts are passed.
        if (protocol == NodeProtocol.MESHCORE) return emptyMap()
        // Per hop key, keep the label of the most recently seen contact.
        val best = HashMap<String, Pair<Long, String>>()
        for (candidate in allContacts) {
            if (candidate.protocol != protocol) continue
            val key = candidate.hexUserId.lowercase()
            if (key.isEmpty()) continue
            // A contact with no presence ranks at Long.MIN_VALUE, so any contact that has been
            // seen replaces it.
            val lastSeenMs = presenceByContact[candidate.id]?.lastSeenMs ?: Long.MIN_VALUE
            val existing = best[key]
            // The comparison is strict, so on equal timestamps the contact earlier in allContacts
            // keeps the key.
            if (existing != null && lastSeenMs <= existing.first) continue
            best[key] = lastSeenMs to candidate.shortLabel
        }
        return best.mapValues { it.value.second }
    }

    /**
     * Finds the candidate by id across inbound, outbound and suggestions, where the first match
     * wins. resolvedHops replaces the candidate's displayHops when given. The method then builds
     * both legs from the candidate's direction. A missing contact, candidate, widening or plan
     * ends it without any signal.
     */
    fun testPath(
        candidateId: String,
        returnChoice: ReturnLegChoice,
        resolvedHops: List<String>? = null
    ) {
        val c = contact.value ?: return
        val section = pathSectionState.value
        val candidate = (section.inbound + section.outbound + section.suggestions)
            .firstOrNull { it.id == candidateId } ?: return

        val rawHops = widenPathHops(
            resolvedHops ?: candidate.displayHops,
            2,
            contacts.value
        ) ?: return
        // Outbound leg: INBOUND candidate hops are reversed, others are used as-is.
        val candidateOutbound = if (candidate.direction == PathDirection.INBOUND) {
            // For example, inbound hops [a, b, c] give the outbound leg [c, b, a].
            rawHops.reversed()
        } else {
            rawHops
        }
        // Return leg: INBOUND candidates reuse their own hops, others use the
        // primary presence's inbound path.
        val candidateInbound = if (candidate.direction == PathDirection.INBOUND) {
            rawHops
        } else {
            // With no primary presence, the return leg is empty.
            primaryPresence.value?.inboundPath ?: emptyList()
        }
        // Only KNOWN_INBOUND widens the return leg, and a failed widening aborts the test. Every
        // other choice passes the hops to buildTracePlan unwidened.
        val effectiveInboundForTrace = when (returnChoice) {
            ReturnLegChoice.KNOWN_INBOUND ->
                widenPathHops(candidateInbound, 2, contacts.value)
                    ?: return

            else -> candidateInbound
        }
        val plan = buildTracePlan(
            candidateOutbound = candidateOutbound,
            peerContact = c,
            effectiveInboundRaw = effectiveInboundForTrace,
            choice = returnChoice,
            2
        ) ?: return
        // The candidate id serves as the status key, unlike the "outbound:" key built in
        // sendComposedTrace.
        dispatchTrace(c, plan, candidateOutbound, candidateId)
    }

    /**
     * Widens the given hops, builds a trace plan and dispatches it. Returns
     * false when the contact, the widened hops or the plan are unavailable.
     */
    fun sendComposedTrace(
        outboundHops: List<String>,
        returnInboundHops: List<String>?
    ): Boolean {
        val c = contact.value ?: return false
        // Null or empty return hops select REVERSE_OF_OUTBOUND; any other value selects
        // KNOWN_INBOUND.
        val choice = if (returnInboundHops.isNullOrEmpty()) {
            ReturnLegChoice.REVERSE_OF_OUTBOUND
        } else ReturnLegChoice.KNOWN_INBOUND
        val effectiveOutbound = widenPathHops(
            outboundHops,
            2,
            contacts.value
        ) ?: return false
        // Null return hops are widened as an empty list, and a failed widening still returns
        // false.
        val effectiveInbound = widenPathHops(
            returnInboundHops ?: emptyList(),
            2,
            contacts.value
        ) ?: return false
        val plan = buildTracePlan(
            candidateOutbound = effectiveOutbound,
            peerContact = c,
            effectiveInboundRaw = effectiveInbound,
            choice = choice,
            2
        ) ?: return false
        // The key comes from the normalized unwidened outboundHops. For example, normalized hops
        // [a1, b2] give "outbound:a1-b2".
        dispatchTrace(
            c, plan, effectiveOutbound,
            statusKey = "outbound:" +
                    normalizeOutboundPath(outboundHops, c).joinToString("-")
        )
        return true
    }

    /**
     * True when the contact being viewed is a repeater (role==REPEATER).
     */
    fun isRepeaterContact(): Boolean = contact.value?.role == ContactRole.REPEATER

    /**
     * LOCAL nodes resolve to the local node's own contact through myContactId. HOP and NEIGHBOR
     * nodes prefer displayHop and fall back to hopKey. Other kinds, missing keys or no viewed
     * contact give null.
     */
    fun contactForNode(node: PathFlowNode): Contact? {
        val c = contact.value ?: return null
        val hopHex = when (node.kind) {
            PathFlowNodeKind.LOCAL -> return myContactId.value
                ?.let { id -> contacts.value.firstOrNull { it.id == id } }
            PathFlowNodeKind.HOP -> node.displayHop ?: node.hopKey
            PathFlowNodeKind.NEIGHBOR -> node.displayHop ?: node.hopKey
            else -> null
        } ?: return null
        // The viewed contact's protocol picks the matcher, not anything on the node. For MeshCore,
        // the first of possibly several matches is returned.
        return if (c.protocol == NodeProtocol.MESHCORE) {
            meshCoreContactsMatchingPathByte(
                hopHex,
                contacts.value,
                restrictToContactIds.value,
                relayPresenceByContactId.value
            ).firstOrNull()
        } else {
            contactForHex(
                hopHex, c.protocol, contacts.value,
                restrictToContactIds.value,
                relayPresenceByContactId.value
            )
        }
    }

    /**
     * Builds an [UnknownRepeaterRef] when the node is a MeshCore hop/neighbor
     * that cannot be resolved to a [Contact]. Returns null when the node
     * resolves to a contact, is not a hop, its key is shorter than two
     * characters, or no network is known.
     */
    fun unknownRepeaterForNode(node: PathFlowNode): UnknownRepeaterRef? {
        val c = contact.value ?: return null
        if (c.protocol != NodeProtocol.MESHCORE) return null
        val isFlowHop = node.kind == PathFlowNodeKind.HOP ||
                node.kind == PathFlowNodeKind.NEIGHBOR
        if (!isFlowHop) return null
        if (contactForNode(node) != null) return null
        // hopKey comes before displayHop here, the reverse of the order used in contactForNode.
        val raw = (node.hopKey ?: node.displayHop)
            ?.lowercase()
            ?.takeIf { it.length >= 2 }
            ?: return null
        // The network comes from the first presence in the list.
        val networkId = presences.value.firstOrNull()?.networkId ?: return null
        return UnknownRepeaterRef(networkId = networkId, pubkeyPrefixHex = raw)
    }

    fun sendSankeyTrace(route: PathFlowTraceRoute): Boolean {
        val flow = expandedPathFlow.value
        // A route that reports a problem sends nothing and returns false; otherwise the result of
        // sendComposedTrace is returned.
        if (route.problem() != null) return false
        return sendComposedTrace(
            outboundHops = route.outboundHops(flow),
            returnInboundHops = route.returnHops(flow)
        )
    }

    /**
     * Ids that match no HOP node, or whose node has no hop text, are dropped. A hop of four or
     * more characters is used directly, with its first four characters as terminalKey and no
     * candidates. A shorter hop lists the repository contacts matching its path byte that have at
     * least four hex characters. terminalKey is set only when exactly one such contact matches, so
     * "a1" matching two repeaters gives null.
     */
    suspend fun traceHopChoices(route: PathFlowTraceRoute): List<TraceHopChoice> =
        withContext(Dispatchers.Default) {
            val flow = expandedPathFlow.value
            val allContacts = contactRepository.getAll()
            route.hopNodeIds().mapNotNull { nodeId ->
                val node = flow.nodes.find {
                    it.id == nodeId && it.kind == PathFlowNodeKind.HOP
                } ?: return@mapNotNull null
                val rawHop = node.displayHop ?: node.hopKey ?: return@mapNotNull null
                val hop = rawHop.lowercase()
                if (hop.length >= 4) {
                    TraceHopChoice(
                        nodeId = nodeId,
                        hopHex = hop,
                        terminalKey = hop.take(4),
                        candidates = emptyList()
                    )
                } else {
                    // No restriction set or presence map is passed, unlike in contactForNode, so
                    // all repository contacts are considered.
                    val candidates = meshCoreContactsMatchingPathByte(hop, allContacts)
                        .filter { it.hexUserId.length >= 4 }
                    TraceHopChoice(
                        nodeId = nodeId,
                        hopHex = hop,
                        terminalKey = candidates.singleOrNull()
                            ?.hexUserId
                            ?.lowercase()
                            ?.take(4),
                        candidates = candidates
                    )
                }
            }
        }

    /**
     * A blank query returns every repeater. Otherwise, matching is case-insensitive on a label
     * substring or a hex prefix, so "AB" matches hexUserId "ab34".
     */
    suspend fun searchTraceRepeaters(query: String): List<Contact> =
        withContext(Dispatchers.Default) {
            val needle = query.trim().lowercase()
            contactRepository.getAll().filter { candidate ->
                candidate.role == ContactRole.REPEATER &&
                        (needle.isEmpty() ||
                                candidate.shortLabel.lowercase().contains(needle) ||
                                candidate.hexUserId.lowercase().startsWith(needle))
            }
        }
}
