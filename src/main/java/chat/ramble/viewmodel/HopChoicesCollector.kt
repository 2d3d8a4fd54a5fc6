/*
 * Emits sorted, duplicate-free hop choices that include the current limit when one is set.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class HopChoicesCollector(private val downstream: FlowCollector<List<Int>>) :
    FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // If the choices were [1, 3, 5], a value of 4 would give [1, 3, 4, 5].
        downstream.emit(
            (ChatViewModel.MESHTASTIC_HOP_CHOICES + listOfNotNull(value))
                .distinct()
                .sorted(),
        )
    }
}
