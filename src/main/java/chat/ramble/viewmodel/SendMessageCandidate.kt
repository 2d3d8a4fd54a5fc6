/*
 * Sends a direct message to a contact over the network and node picked by a route candidate,
 * passing only the id of the message being replied to.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.protocol.aprs.AprsPath

suspend fun ChatViewModel.sendMessageTo(
    contact: Contact,
    trimmed: String,
    replyTo: Message?,
    hopLimit: Int?,
    aprsPath: AprsPath,
    candidate: ContactRouteCandidate,
) {
    // A null replyTo passes a null reply id.
    performDmSend(
        contact,
        candidate.networkId,
        candidate.nodeId,
        trimmed,
        replyTo?.id,
        hopLimit,
        aprsPath,
    )
}
