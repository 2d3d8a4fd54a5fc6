/*
 * Decides from one snapshot of the message list whether a message has finished sending.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SendState

/**
 * Pure predicate: has `messageId` left `SENDING` in `messages`?
 *
 * A `messageId` that is no longer in the list reads as `true` here, so a
 * waiter doesn't hang on a message that has been removed.
 */
internal fun isMessageSent(messages: List<Message>, messageId: String): Boolean {
    val m = messages.firstOrNull { it.id == messageId } ?: return true
    // Every state other than SENDING counts as sent.
    return m.sendState != SendState.SENDING
}
