/*
 * Turns each batch of preview rows into a map from channel ID to ChannelLastMessage and passes it
 * to the wrapped downstream collector, one map per incoming list. Rows with a null channel ID are
 * dropped.
 */
package chat.ramble.persistence

import chat.ramble.db.LastMessagePreviewByChannel
import chat.ramble.domain.model.ChannelLastMessage
import chat.ramble.domain.model.SendState
import chat.ramble.util.EmojiShortcodes
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that transforms LastMessagePreviewByChannel list rows into a map of
 * channel IDs to ChannelLastMessage objects.
 */
internal class LastMessagePreviewByChannelCollector(
    private val downstream: FlowCollector<Map<String, ChannelLastMessage>>,
) : FlowCollector<List<LastMessagePreviewByChannel>> {

    override suspend fun emit(value: List<LastMessagePreviewByChannel>) {
        downstream.emit(value.mapNotNull { row ->
            val channelId = row.channelId ?: return@mapNotNull null
            // If a channel ID repeats, toMap keeps the later row. A sendState name that valueOf
            // rejects becomes SendState.NONE, and any nonzero isOutgoing value counts as outgoing.
            channelId to ChannelLastMessage(
                channelId = channelId,
                body = EmojiShortcodes.expand(row.body),
                fromContactId = row.fromContactId,
                isOutgoing = row.isOutgoing != 0L,
                sendState = try { SendState.valueOf(row.sendState) } catch (e: Exception) { SendState.NONE },
                timestampMs = row.timestampMs,
            )
        }.toMap())
    }
}
