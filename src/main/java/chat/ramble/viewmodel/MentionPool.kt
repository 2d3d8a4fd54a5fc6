/*
 * Builds the mention candidates: every eligible contact, plus the leading run of contacts who have
 * sent inbound messages, with the newest sender first.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol

internal suspend fun mentionPool(
    contacts: List<Contact>,
    groupMembers: Set<String>?,
    selfContactId: String?,
    protocol: NodeProtocol?,
    messages: List<Message>,
): Pair<List<Contact>, List<Contact>> {
    // Maps each sender ID to its newest timestamp among non-outgoing messages.
    val latestInboundByContact =
        messages.asSequence()
            .filter { !it.isOutgoing }
            .groupBy { it.fromContactId }
            .mapValues { entry -> entry.value.maxOf { it.timestampMs } }

    // A null protocol or groupMembers turns that filter off, and contacts with no inbound message
    // sort as 0L before names break ties.
    val eligible =
        contacts.asSequence()
            .filter { protocol == null || it.protocol == protocol }
            .filter { groupMembers == null || it.id in groupMembers }
            .filter { it.id != selfContactId }
            .sortedWith(
                compareByDescending<Contact> { latestInboundByContact[it.id] ?: 0L }
                    .thenBy { it.displayName.lowercase() },
            )
            .toList()

    // With senders at 900 and 300 followed by a silent contact, takeWhile stops at the silent one
    // and returns two.
    val recent =
        eligible
            .takeWhile { it.id in latestInboundByContact }

    return eligible to recent
}
