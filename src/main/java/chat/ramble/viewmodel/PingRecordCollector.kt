/*
 * Turns each emitted list of activity records into a list of chat ping items for the downstream
 * collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChatItem
import kotlinx.coroutines.flow.FlowCollector

class PingRecordCollector(
    private val collector: FlowCollector<List<ChatItem>>
) : FlowCollector<List<ActivityRecord>> {
    override suspend fun emit(value: List<ActivityRecord>) {
        // The filter runs before take, so the cap of twenty counts only pings: 50 records holding
        // 30 pings yield the first 20 pings in list order. Outgoing pings reuse fromContactId as
        // toContactId, while incoming pings get null.
        collector.emit(
            value
                .filter { it.packetType == ActivityType.PING }
                .take(20)
                .map { record ->
                    ChatItem.Ping(
                        id = record.id,
                        timestampMs = record.timestampMs,
                        fromContactId = record.fromContactId,
                        toContactId = if (record.isOutgoing) record.fromContactId else null,
                        rxSnr = record.rxSnr,
                        roundTripMs = record.roundTripMs
                    )
                }
        )
    }
}
