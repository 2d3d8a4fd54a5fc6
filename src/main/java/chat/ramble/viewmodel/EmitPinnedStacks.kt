/*
 * Turns a list of contact ids into one stream of maps from each id to its recent position samples,
 * and forwards every map to the collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PositionSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun ChatViewModel.emitPinnedStacks(
    collector: FlowCollector<Map<String, List<PositionSample>>>,
    list: List<String>,
) {
    // An empty list yields one empty map, because combining no flows would emit nothing at all.
    val flowStacks: Flow<Map<String, List<PositionSample>>> = if (list.isEmpty()) {
        flowOf(emptyMap())
    } else {
        val flows: List<Flow<Pair<String, List<PositionSample>>>> = list.map { id ->
            PinnedStacksPairFlow(positionHistoryRepository.observeRecentForContact(id, 8), id)
        }
        PinnedStacksCombined(flows.toTypedArray())
    }
    collector.emitAll(flowStacks)
}
