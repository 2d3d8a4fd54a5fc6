/*
 * Starts a traceroute to a contact through the route candidate's node and network, passing on the
 * optional hop limit.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

suspend fun ChatViewModel.sendTracerouteTo(
    contact: Contact,
    hopLimit: Int?,
    candidate: ContactRouteCandidate,
) {
    performTracerouteSend(contact, candidate.nodeId, 0, candidate.networkId, hopLimit)
}
