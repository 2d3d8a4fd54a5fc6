/*
 * Turns a flow of string sets into a flow of booleans by wrapping each downstream collector in
 * AprsChannelNoGateFlowCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AprsChannelNoGateFlow(private val upstream: Flow<Set<String>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AprsChannelNoGateFlowCollector<Set<String>>(
            collector
        ))
    }
}
