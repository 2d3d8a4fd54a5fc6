/*
 * Converts each upstream slot list into the names of its named slots, wrapped as SelfName, and
 * forwards them.
 */
package chat.ramble.connection

import kotlinx.coroutines.flow.FlowCollector

@Suppress("LABEL_NAME_CLASH", "UNCHECKED_CAST")
internal class SlotNamesCollector<T>(
    private val collector: FlowCollector<List<SelfName>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast requires every upstream value to be a list of ConnectionSlot, or it
        // throws ClassCastException.
        val names = (value as List<ConnectionSlot>).asSequence()
            .filter(SlotHasName)
            .mapNotNull(SlotGetName)
            .map(::SelfName)
            .toList()
        collector.emit(names)
    }
}
