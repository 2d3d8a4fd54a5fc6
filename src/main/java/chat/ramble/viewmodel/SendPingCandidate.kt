/*
 * Pings a contact through the route candidate's node and network, passing zero as the third
 * argument.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

suspend fun ChatViewModel.sendPingTo(
    contact: Contact,
    candidate: ContactRouteCandidate,
) {
    performPingSend(contact, candidate.nodeId, 0, candidate.networkId)
}
