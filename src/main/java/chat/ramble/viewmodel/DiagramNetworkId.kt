package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol

/**
 * Only MeshCore contacts get an id, taken from the first presence. An empty list or another
 * protocol gives null.
 */
internal fun diagramNetworkId(contact: Contact?, presences: List<ContactNetworkPresence>): String? =
    if (contact?.protocol == NodeProtocol.MESHCORE) presences.firstOrNull()?.networkId else null
