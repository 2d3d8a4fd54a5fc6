/*
 * Pairs each hop in an incoming APRS message's path with the network contact whose id equals
 * Contact.aprsId of the hop address, leaving the contact null when nothing matches.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol

/**
 * Maps the path of an incoming APRS message to its hops, each paired with the network
 * contact whose APRS id matches the hop's address, when there is one.
 */
internal fun aprsHopContacts(
    message: Message?,
    node: Node?,
    networkContacts: List<Contact>,
): List<AprsPathHop> {
    // Outgoing, missing or non-APRS messages get no hops.
    if (message == null || message.isOutgoing || node?.protocol != NodeProtocol.APRS) {
        return emptyList()
    }
    val contactsByAddress = networkContacts.associateBy { it.id }
    return message.pathNodeIds.map { raw ->
        val address = raw.trimEnd('*').uppercase()
        AprsPathHop(callsign = address, contact = contactsByAddress[Contact.aprsId(address)])
    }
}
