/*
 * Declares the view model's nested value types: a node-placement helper, a private cache key, and
 * data classes that group path evidence and inputs for resolving and placing flow nodes. The only
 * behaviour is the key's equality and hashing and the derived position lookup.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowTraceRoute

class ContactDetailViewModel : BaseViewModel() {

    /**
     * Bundles a lookup that maps a flow node to its position and contact with the distance unit to
     * display in.
     */
    class FlowNodePlacement(
        val placeOf: (PathFlowNode) -> Pair<GeoPosition, Contact>,
        val unit: DistanceUnit
    ) {
        /**
         * Calls placeOf on every use and keeps only the position, dropping the contact.
         */
        val positionOf: (PathFlowNode) -> GeoPosition? = { placeOf(it).first }
    }


    /** Cache key: the route is compared by value, the flow and graph by identity. */
    private class UnobservedLinksKey(
        val route: PathFlowTraceRoute,
        val flow: PathFlow,
        val graph: NeighborGraph,
        val localHex: String?,
        val contactHex: String?
    ) {
        /**
         * Because flow and graph compare by identity, a key built from a freshly rebuilt but equal
         * graph never matches an older key.
         */
        override fun equals(other: Any?): Boolean =
            other is UnobservedLinksKey &&
                route == other.route && flow === other.flow && graph === other.graph &&
                localHex == other.localHex && contactHex == other.contactHex

        /**
         * Hashing only the route stays consistent with equals, since equal keys always have equal
         * routes; keys that differ only in flow, graph or hex share a hash and are told apart by
         * equals.
         */
        override fun hashCode(): Int = route.hashCode()
    }


    data class PathEvidence(
        val presence: ContactNetworkPresence?,
        val observations: List<TimestampedPath>,
        val traceRecords: List<ActivityRecord>,
        val graph: NeighborGraph,
        val outboundSegments: List<TimestampedPath>
    )

    data class ResolutionInputs(
        val contacts: List<Contact>,
        val restrict: Set<String>?,
        val relayPresence: Map<String, ContactNetworkPresence>,
        val corpus: MeshCorePathCorpus
    )

    /** Inbound and outbound path evidence for one contact, with labels, saved paths and the path corpus. */
    data class CombinedFlowEvidence(
        val contact: Contact?,
        val inbound: List<TimestampedPath>,
        val outbound: List<TimestampedPath>,
        val labels: Map<String, String>,
        val saved: List<String>? = null,
        val corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY
    )

    /**
     * The contact and selfNode may be null.
     */
    data class PlacerInputs(
        val contact: Contact?,
        val all: List<Contact>,
        val selfNode: Node?,
        val unit: DistanceUnit
    )

    private companion object

}
