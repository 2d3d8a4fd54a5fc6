/*
 * Repeats isMessageSent's check on one list snapshot.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState

/**
 * Same contract as [isMessageSent]: `true` once `messageId` is no longer
 * `SENDING`, or when it is missing from `messages`.
 */
internal fun isMessageSentAlt(messages: List<Message>, messageId: String): Boolean {
    // firstOrNull picks the earliest entry when ids repeat, and a missing id counts as sent.
    val m = messages.firstOrNull { it.id == messageId } ?: return true
    return m.sendState != SendState.SENDING
}
