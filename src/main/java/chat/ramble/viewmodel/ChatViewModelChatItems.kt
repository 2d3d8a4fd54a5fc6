/*
 * Prepares the chat list by first dropping messages older than sinceEpochMs, keeping any exactly
 * at the cutoff. insertDaySeparators then adds day headers using nowMs and the local-day helpers.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.insertDaySeparators
import chat.ramble.util.formatDayLabel
import chat.ramble.util.startOfLocalDayMs

internal class ChatViewModelChatItems {
    suspend operator fun invoke(rawMessages: List<ChatItem>, sinceEpochMs: Long, nowMs: Long): List<ChatItem> {
        val withRetention = rawMessages.filter { it.timestampMs >= sinceEpochMs }
        return insertDaySeparators(
            withRetention,
            nowMs,
            ::startOfLocalDayMs,
            ::formatDayLabel,
        )
    }
}
