/*
 * Suspends the caller until a list emitted by messages passes isMessageSent.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.first

/**
 * Suspend until `messageId` leaves `SENDING` or disappears from the
 * message list ([isMessageSent] returns `true` in both cases).
 */
internal suspend fun ChatViewModel.awaitMessageSent(messageId: String) {
    messages.first { isMessageSent(it, messageId) }
}
