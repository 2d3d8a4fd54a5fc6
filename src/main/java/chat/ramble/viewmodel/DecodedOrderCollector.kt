/*
 * Decodes each stored order string and forwards the resulting key list downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelOrder
import kotlinx.coroutines.flow.FlowCollector

class DecodedOrderCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any exception from decode propagates out of emit and ends the collection.
        collector.emit(ChannelOrder.decode(value))
    }
}
