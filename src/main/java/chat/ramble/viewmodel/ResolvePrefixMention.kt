/*
 * Turns a tapped hop-prefix mention into a target by resolving it against contacts, relay presence
 * and the network's path corpus, then choosing Unknown, Known or Choose.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.resolveMeshCoreHops

internal suspend fun ChatViewModel.resolvePrefixMention(
    hex: String,
    messageId: String,
): PrefixMentionTarget {
    val lower = hex.lowercase()
    val allMessages = messages.value
    val originMessage = allMessages.firstOrNull { it.id == messageId }
    // Read once so the corpus and any returned Unknown or Choose use the same network id.
    val networkIdAtTap = currentNetworkId.value
    val corpus = meshCorePathCorpus(networkIdAtTap)
    // The tapped prefix goes first, ahead of the origin message's path, so first() is its
    // resolution.
    val resolution = resolveMeshCoreHops(
        path = listOf(lower) + (originMessage?.pathNodeIds ?: emptyList()),
        contacts = contacts.value,
        restrictToContactIds = currentNetworkContactIds.value,
        relayPresence = relayPresenceByContactId.value,
        excludeContactId = originMessage?.fromContactId,
        corpus = corpus,
    ).first()
    return when {
        resolution.hasNoKnownRepeater -> {
            val netId = networkIdAtTap
            if (netId != null) {
                PrefixMentionTarget.Unknown(UnknownRepeaterRef(netId, lower))
            } else {
                PrefixMentionTarget.Unresolved
            }
        }

        // A lone unambiguous match opens that contact; other cases let the user choose.
        resolution.knownContacts.size == 1 && !resolution.isAmbiguous -> {
            PrefixMentionTarget.Known(resolution.knownContacts.single())
        }

        else -> {
            PrefixMentionTarget.Choose(prefix = lower, networkId = networkIdAtTap, resolution = resolution)
        }
    }
}
