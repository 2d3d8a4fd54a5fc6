/*
 * Turns the stream of stored order strings into a stream of decoded order keys, one list per
 * string.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes each stored channel-order string with ChannelOrder.decode and emits the resulting keys.
 */
class DecodedOrderFlow(
    private val source: Flow<String>,
) : Flow<List<String>> {
    /**
     * Decoding runs inside the collector, once per upstream value.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) =
        source.collect(DecodedOrderCollector(collector))
}
