/*
 * Converts last-message rows per DM contact into DmLastMessage summaries and forwards each list as
 * one emission.
 */
package chat.ramble.persistence

import chat.ramble.db.LastMessagePerDmContact
import chat.ramble.domain.model.DmLastMessage
import chat.ramble.domain.model.SendState
import kotlinx.coroutines.flow.FlowCollector

class LastMessagePerDmContactFlowCollector(private val downstream: FlowCollector<List<DmLastMessage>>) : FlowCollector<List<LastMessagePerDmContact>> {

    override suspend fun emit(value: List<LastMessagePerDmContact>) {
        downstream.emit(
            value.mapNotNull { row ->
                val id = row.dmContactId ?: return@mapNotNull null
                // isOutgoing is true for any nonzero value, such as 1; a sendState name that
                // matches no constant falls back to NONE instead of failing; null hops stay null.
                DmLastMessage(
                    contactId = id,
                    isOutgoing = row.isOutgoing != 0L,
                    sendState = try { SendState.valueOf(row.sendState) } catch (e: Exception) { SendState.NONE },
                    hops = row.hops?.toInt(),
                    timestampMs = row.timestampMs,
                )
            },
        )
    }
}
