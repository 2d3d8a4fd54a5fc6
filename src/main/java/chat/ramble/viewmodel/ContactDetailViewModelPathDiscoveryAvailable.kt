/*
 * Path discovery is offered only for a MeshCore contact with a known public key, and only once the
 * public key was recovered.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol

internal fun ContactDetailViewModel.pathDiscoveryAvailable(contact: Contact?, publicKeyRecovered: Boolean): Boolean =
    publicKeyRecovered && contact?.protocol == NodeProtocol.MESHCORE && contact.publicKey != null
