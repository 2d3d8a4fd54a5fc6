/*
 * Reduces each upstream ChannelSlot to a Triple of its conversation id, assigned node id and slot
 * index, emitting in upstream order.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: extracts (conversationId, nodeId, slotIndex) from the slot. */
internal class ChannelSlotAssignmentFlow(private val upstream: Flow<ChatViewModel.ChannelSlot?>) : Flow<Triple<String, String?, Int?>?> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String?, Int?>?>) {
        upstream.collect { slot ->
            collector.emit(
                slot?.let {
                    // A null slot emits null, while a slot with no assignment emits a Triple whose
                    // last two values are null, for example (id, null, null).
                    Triple(
                        it.conversation.id,
                        it.assignment?.nodeId,
                        it.assignment?.slotIndex
                    )
                }
            )
        }
    }
}
