/*
 * Decides, from the dismissal flag and an oldest-first message list, whether to claim a message
 * for the short-name forwarding hint, advancing a shared cursor so repeated calls examine only
 * newly arrived messages.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.util.Mentions
import chat.ramble.viewmodel.ChatViewModel.ShortNameHintDecision

import kotlin.jvm.internal.Ref

/**
 * Decide the short-name forwarding hint for this conversation. A dismissed ("1")
 * conversation is [ShortNameHintDecision.Done]. Otherwise only messages after the last
 * checked one are scanned, and the newest incoming message that mentions our hex id without
 * mentioning us by name is claimed. Pure apart from the [cursor] write.
 */
suspend fun shortNameHintDecision(
    dismissed: String?,
    messages: List<Message>,
    cursor: Ref.ObjectRef<String?>,
    myShort: String,
    selfIdentity: Pair<String?, String?>,
): ShortNameHintDecision {
        if (dismissed == "1") return ShortNameHintDecision.Done // dismissed — never re-show

        // Read before the cursor is overwritten below, so the start point reflects the previous
        // call's last message; an empty list leaves the cursor as it was.
        val checkedInclusive = cursor.element
        // Example: with ids a, b, c and cursor b, indexOfFirst gives 1, so start is 2 and only c
        // is scanned; a null or unknown cursor starts at 0.
        val start =
            checkedInclusive
                ?.let { id -> (messages.indexOfFirst { it.id == id } + 1).coerceAtLeast(0) }
                ?: 0
        // Advance past what we just saw regardless, so each new message is checked once.
        cursor.element = messages.lastOrNull()?.id ?: cursor.element

        // Messages are ordered oldest-first, so `lastOrNull` of the matching unchecked tail
        // is the most recent mention.
        val target =
            messages.drop(start)
                .filter {
                    !it.isOutgoing &&
                        Mentions.mentionsHexId(it.body, myShort) &&
                        !Mentions.mentionsSelf(it.body, selfIdentity.first.orEmpty(), selfIdentity.second.orEmpty())
                }
                .lastOrNull()
                ?.id
        return target?.let { ShortNameHintDecision.Claim(it) } ?: ShortNameHintDecision.Nothing
}
