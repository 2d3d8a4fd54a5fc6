/*
 * Collecting subscribes to the candles flow and emits one median-of-medians value per candle list
 * received.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UtilizationCandle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MedianFlow(
    private val candles: Flow<List<UtilizationCandle>>,
) : Flow<Float?> {
    override suspend fun collect(median: FlowCollector<Float?>) {
        candles.collect(MedianCollector(median))
    }
}
