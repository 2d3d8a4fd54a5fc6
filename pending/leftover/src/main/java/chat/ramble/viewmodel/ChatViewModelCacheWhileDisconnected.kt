/*
 * Builds the disconnected-cache flow for one node and relays it to the collector. A null parameter
 * triple yields a single null, and the flow then completes. Otherwise the node's hex id selects
 * its entries from the node manager's slot and channel-watch flows. On each change of either, the
 * two values are handed to cacheWhileDisconnectedCombiner, which also gets the heard toggle and
 * the sample interval.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits null without parameters, else combines the node's slot and channel-watch state. */
public suspend fun emitCacheWhileDisconnected(
    collector: FlowCollector<Any?>,
    params: Triple<String, Boolean, Number>?,
    viewModel: ChatViewModel,
) {
    val flow: Flow<Any?> = if (params == null) {
        flowOf(null)
    } else {
        val nodeHex: String = params.component1()
        val showHeard: Boolean = params.component2()
        // Number.toInt truncates, so a sample interval of 1500.9 becomes 1500.
        val sampleMs: Int = params.component3().toInt()
        // distinctUntilChanged drops repeated equal values, so the combiner reruns only when this
        // node's slot or watch state actually changes.
        combine(
                mapSlotsForNode(
                        viewModel.nodeManager.slots,
                        nodeHex,
                    ).distinctUntilChanged(),
                mapChannelWatchForNode(
                        viewModel.nodeManager.channelWatchNodeIds,
                        nodeHex,
                    ).distinctUntilChanged(),
                cacheWhileDisconnectedCombiner(
                        viewModel,
                        showHeard,
                        sampleMs,
                    ),
            )
    }
    collector.emitAll(flow)
}
