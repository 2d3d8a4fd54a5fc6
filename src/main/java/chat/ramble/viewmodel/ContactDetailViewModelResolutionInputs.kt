/*
 * Bundles contacts, known MeshCore public keys, relay mirror presence and the MeshCore path corpus
 * into one ResolutionInputs value. Arguments are passed as given, with pubKeys and mirror renamed
 * to the field names.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.relay.MeshCorePathCorpus

internal suspend fun resolutionInputs(
    contacts: List<Contact>,
    pubKeys: Set<String>,
    mirror: Map<String, ContactNetworkPresence>,
    meshCoreCorpus: MeshCorePathCorpus,
): ContactDetailViewModel.ResolutionInputs =
    ContactDetailViewModel.ResolutionInputs(
        contacts = contacts,
        restrict = pubKeys,
        relayPresence = mirror,
        corpus = meshCoreCorpus,
    )
