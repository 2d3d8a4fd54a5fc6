/*
 * Finds the contacts whose alias network ids overlap the network ids present in the presence list.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence

internal suspend fun restrictToContactIds(
    presence: List<ContactNetworkPresence>,
    aliases: Map<String, Set<String>>,
): Set<String>? =
    if (presence.isEmpty()) {
        // An empty presence list yields null rather than an empty set.
        null
    } else {
        val ids = presence.map(ContactNetworkPresence::networkId).toSet()
        // A contact matches if any one alias is present: with aliases a to {n1, n2} and b to {n3},
        // presence {n2} gives {a}.
        aliases.entries
            .asSequence()
            .filter { (_, networkIds) -> networkIds.any(ids::contains) }
            .map { (contactId, _) -> contactId }
            .toSet()
    }
