package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node

// Keeps only the identities whose protocol matches [Node.protocol];
// returns all of them when the node or its protocol is unknown.
fun filterIdentitiesByProtocol(identities: List<Identity>, node: Node?): List<Identity> {
    val protocol = node?.protocol ?: return identities
    return identities.filter { it.protocol == protocol }
}
