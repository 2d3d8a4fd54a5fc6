/*
 * Maps a numeric flow to booleans through BooleanThresholdCollector, applying the threshold to
 * every value of each collection.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanThresholdFlow(
    private val flow: Flow<Number>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(BooleanThresholdCollector(collector))
    }
}
