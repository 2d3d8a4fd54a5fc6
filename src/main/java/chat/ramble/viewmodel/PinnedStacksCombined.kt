/*
 * Merges the tagged flows into one map stream; after every flow has emitted, each new value from
 * any of them builds a map from the latest pairs.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PositionSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class PinnedStacksCombined(
    private val flows: Array<Flow<Pair<String, List<PositionSample>>>>,
) : Flow<Map<String, List<PositionSample>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<PositionSample>>>) {
        // If two pairs share an id, toMap keeps the later one.
        combine(*flows) { pairs -> pairs.toMap() }.collect { collector.emit(it) }
    }
}
