/*
 * Converts each emitted list of delivery rows into DeliveryEvent objects and forwards the whole
 * list downstream as one emission.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectForDm
import chat.ramble.domain.message.DeliveryEvent
import chat.ramble.domain.message.DeliveryEventKind
import kotlinx.coroutines.flow.FlowCollector

class DeliveryEventsForDmFlowCollector(private val downstream: FlowCollector<List<DeliveryEvent>>) : FlowCollector<List<SelectForDm>> {

    override suspend fun emit(value: List<SelectForDm>) {
        downstream.emit(
            value.mapNotNull { row ->
                val kind = DeliveryEventKind.entries.firstOrNull { it.name == row.kind } ?: return@mapNotNull null
                // A null errorCode stays null; the other fields are copied across unchanged.
                DeliveryEvent(
                    id = row.id,
                    messageId = row.messageId,
                    kind = kind,
                    timestampMs = row.timestampMs,
                    fromContactId = row.fromContactId,
                    errorCode = row.errorCode?.toInt(),
                    nodeId = row.nodeId,
                )
            },
        )
    }
}
