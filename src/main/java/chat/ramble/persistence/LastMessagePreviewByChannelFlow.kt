/*
 * Adapts a flow of preview row lists into a flow of channel-keyed maps by wrapping each caller's
 * collector in LastMessagePreviewByChannelCollector.
 */
package chat.ramble.persistence

import chat.ramble.db.LastMessagePreviewByChannel
import chat.ramble.domain.model.ChannelLastMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits a map of channel IDs to the last message preview,
 * skipping rows without a channel ID.
 */
internal class LastMessagePreviewByChannelFlow(
    private val upstream: Flow<List<LastMessagePreviewByChannel>>,
) : Flow<Map<String, ChannelLastMessage>> {
    override suspend fun collect(collector: FlowCollector<Map<String, ChannelLastMessage>>) {
        // A fresh collector is made per collect call. An empty upstream list still produces one
        // empty map.
        upstream.collect(LastMessagePreviewByChannelCollector(collector))
    }
}
