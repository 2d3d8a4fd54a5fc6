/*
 * Adapts a source flow so each upstream value passes through SlotNamesCollector, which emits one
 * list of SelfName per value.
 */
package chat.ramble.connection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SlotNamesFlow<T>(
    private val source: Flow<T>
) : Flow<List<SelfName>> {
    override suspend fun collect(
        collector: FlowCollector<List<SelfName>>
    ) = source.collect(SlotNamesCollector(collector))
}
