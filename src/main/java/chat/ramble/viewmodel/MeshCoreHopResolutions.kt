/*
 * Resolves each hop in an incoming MeshCore message's path to candidate contacts by delegating to
 * resolveMeshCoreHops with the contacts, presences, sender id and path corpus.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.resolveMeshCoreHops

/** One resolution per pathNodeIds entry of an incoming message. */
internal fun meshCoreHopResolutions(
    message: Message?,
    networkContacts: List<Contact>,
    offlineCandidateContactIds: Set<String>?,
    contactPresences: Map<String, ContactNetworkPresence>,
    corpus: MeshCorePathCorpus,
): List<MeshCoreHopResolution> {
    // orEmpty turns a null message into zero hops.
    val hops = message?.pathNodeIds.orEmpty()
    // An outgoing message with hops yields no resolutions, so meshCoreUnknownHopRefs sees
    // mismatched sizes and returns EMPTY.
    if (message == null || message.isOutgoing || hops.isEmpty()) return emptyList()
    return resolveMeshCoreHops(
        path = hops,
        contacts = networkContacts,
        restrictToContactIds = offlineCandidateContactIds,
        relayPresence = contactPresences,
        excludeContactId = message.fromContactId,
        corpus = corpus,
    )
}
