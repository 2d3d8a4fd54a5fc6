/*
 * Gathers relay ids from meshCoreRepeaterIds, which uses messages and contacts, and from
 * meshtasticRelayIds, which also uses activities, presences and fingerprints. The two sets are
 * merged by set union, so an id found by both appears only once.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.meshCoreRepeaterIds
import chat.ramble.domain.model.meshtasticRelayIds

internal suspend fun relayIdsFor(
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    presences: Map<String, ContactNetworkPresence>,
    fingerprints: Map<String, RelayByteFingerprint>,
): Set<String> = meshCoreRepeaterIds(messages, contacts) +
    meshtasticRelayIds(messages, activities, contacts, presences, fingerprints)
