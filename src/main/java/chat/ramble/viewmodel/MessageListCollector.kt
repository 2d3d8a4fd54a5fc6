/*
 * Reacts to each message-list emission by raising _hasNewMessages when non-outgoing messages
 * outnumber lastSeenCount. If a message is newer than the last bucket that still has open records,
 * it closes that bucket and re-emits activity items.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector

internal class MessageListCollector(private val model: ChatViewModel) : FlowCollector<List<Message>> {

    override suspend fun emit(value: List<Message>) {
        val lastSeen = model.lastSeenCount
        val incoming = value.count { !it.isOutgoing }
        // Only ever sets the flag to true; clearing it is left to other code.
        if (incoming > lastSeen) model._hasNewMessages.value = true

        val latestTs = value.maxOfOrNull { it.timestampMs }
        // If the last bucket has no openRecords, nothing is closed.
        val lastBucket = model.mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
        if (latestTs != null && lastBucket != null && latestTs > lastBucket.lastTimestampMs) {
            model.closeOpenBucket()
            model.emitActivityItems()
        }
    }
}
