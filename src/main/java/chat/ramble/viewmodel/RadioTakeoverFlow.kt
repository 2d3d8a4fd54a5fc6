/*
 * Turns a nullable node stream into a radio takeover flag, emitting one flag per node through
 * RadioTakeoverFlowCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
private class RadioTakeoverFlow(
    private val source: Flow<Node?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RadioTakeoverFlowCollector(collector))
    }
}
