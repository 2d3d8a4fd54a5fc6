/*
 * Bundles a contact's network presence, timestamped graph edges, adjacent activity records,
 * neighbor graph and source rows into one PathEvidence value, passing each argument unchanged into
 * its matching field.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.NeighborGraph

private suspend fun ContactDetailViewModel.pathEvidence(
    presence: ContactNetworkPresence,
    graphEdges: List<TimestampedPath>,
    adjacentEdges: List<ActivityRecord>,
    neighborGraph: NeighborGraph,
    presentSourceRows: List<TimestampedPath>,
): ContactDetailViewModel.PathEvidence =
    ContactDetailViewModel.PathEvidence(
        presence = presence,
        observations = graphEdges,
        traceRecords = adjacentEdges,
        graph = neighborGraph,
        outboundSegments = presentSourceRows,
    )
