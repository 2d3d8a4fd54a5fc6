/*
 * Combines eight upstream flows into one ordered chat timeline: messages with duplicate runs
 * collapsed, timestamped side items interleaved by time, and muted senders folded. Each time any
 * source emits, the whole list is rebuilt and emitted. Along the way the duplicate runs are stored
 * on the view model, peer ids of each run are hidden from the list, and unread peers of a read
 * winner are marked visible.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatActivityItem
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.foldMutedMessages
import chat.ramble.util.MessageDuplicates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class MergedChatItemsFlow(
    private val flows: Array<Flow<Any?>>,
    private val model: ChatViewModel,
) : Flow<List<ChatItem>> {
    override suspend fun collect(collector: FlowCollector<List<ChatItem>>) {
        // Values are read by position, so the flows array must supply these eight sources in
        // exactly this order.
        combine(*flows) { values ->
            val msgs = values[0] as List<Message>
            val activity = values[1] as List<ChatActivityItem>
            val routes = values[2] as List<ChatItem.Traceroute>
            val outbound = values[3] as List<ChatItem.OutboundActivity>
            val inbound = values[4] as List<ChatItem.InboundDirectedActivity>
            val pings = values[5] as List<ChatItem.Ping>
            val deliveries = values[6] as List<ChatItem.DeliveryNotice>
            val mutes = values[7] as Map<String, String?>
            val activityItems = activity.map { it.timestampMs to ChatItem.ActivityGroup(it) }
            // sortedBy is stable, so items with equal timestamps keep this concatenation order:
            // activity, routes, outbound, inbound, pings, deliveries.
            val dated = (activityItems
                + routes.map { it.timestampMs to it }
                + outbound.map { it.timestampMs to it }
                + inbound.map { it.timestampMs to it }
                + pings.map { it.timestampMs to it }
                + deliveries.map { it.timestampMs to it }
            ).sortedBy { it.first }
            val dupRuns = MessageDuplicates.runs(msgs)
            model.duplicateRuns = dupRuns
            val suppressed = dupRuns.values.flatten().toHashSet()
            val visible = if (suppressed.isEmpty()) msgs else msgs.filterNot { it.id in suppressed }
            val byId = if (dupRuns.isEmpty()) emptyMap() else msgs.associateBy { it.id }
            // Peers are marked only when their winner is already read and they themselves are
            // still unread.
            val markable = dupRuns.flatMap { (winnerId, peerIds) ->
                if (byId[winnerId]?.isRead != true) emptyList()
                else peerIds.filter { byId[it]?.isRead == false }
            }
            if (markable.isNotEmpty()) model.markVisible(markable)
            val merged = buildList {
                if (dated.isEmpty()) {
                    visible.forEach { add(ChatViewModel.mergedTextItem(dupRuns, byId, it)) }
                } else {
                    // Interleave timestamped items that come before each message
                    var di = 0
                    for (m in visible) {
                        // Side items strictly earlier than a message go before it; on a tied
                        // timestamp the message comes first.
                        while (di < dated.size && dated[di].first < m.timestampMs) add(dated[di++].second)
                        add(ChatViewModel.mergedTextItem(dupRuns, byId, m))
                    }
                    // Side items newer than the last message trail the list.
                    while (di < dated.size) add(dated[di++].second)
                }
            }
            foldMutedMessages(
                items = merged,
                mutedContactIds = mutes.keys,
                labelFor = { mutes[it] ?: "unknown" },
            )
        }.collect { collector.emit(it) }
    }
}
