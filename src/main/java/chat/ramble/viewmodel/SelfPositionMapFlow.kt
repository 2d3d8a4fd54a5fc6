/*
 * Each collect subscribes to the source again and sends every contact through a new
 * SelfPositionMapCollector, so separate collectors share no state.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.SelfPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the self contact to its position and update time, or to [fallback]
 * when there is no contact or it has no position.
 */
private class SelfPositionMapFlow(
    private val source: Flow<Contact?>,
    private val fallback: SelfPosition,
) : Flow<SelfPosition> {
    override suspend fun collect(
        collector: FlowCollector<SelfPosition>
    ) {
        source.collect(SelfPositionMapCollector(collector, fallback))
    }
}
