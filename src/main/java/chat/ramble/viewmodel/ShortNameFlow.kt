/*
 * Wraps a stream of node slot info as a string flow by collecting it through ShortNameCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortNameFlow(private val upstream: Flow<ChatViewModel.NodeSlotInfo>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ShortNameCollector(collector))
    }
}
