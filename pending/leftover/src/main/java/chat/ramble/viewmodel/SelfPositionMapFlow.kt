/*
 * Wraps an upstream flow so that each collection sends its values through
 * SelfPositionMapCollector, with the fixed fallback position.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.SelfPosition

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SelfPositionMapFlow(
    private val upstream: Flow<Any?>,
    private val fixedPosition: SelfPosition?,
) : Flow<SelfPosition?> {
    override suspend fun collect(collector: FlowCollector<SelfPosition?>) {
        // Every new collector collects upstream again.
        upstream.collect(SelfPositionMapCollector(collector, fixedPosition))
    }
}
