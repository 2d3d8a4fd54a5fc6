/*
 * Waits on messages the same way, checking each list with isMessageSentAlt.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.first

/**
 * Same contract as [awaitMessageSent].
 */
internal suspend fun ChatViewModel.awaitMessageSentAlt(messageId: String) {
    messages.first { isMessageSentAlt(it, messageId) }
}
