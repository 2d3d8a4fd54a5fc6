/*
 * Reduces each emitted candle list to one Float? by taking the median of the candles' own median
 * values, then forwards it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UtilizationCandle
import chat.ramble.util.median
import kotlinx.coroutines.flow.FlowCollector

class MedianCollector<T>(
    private val medianCollector: FlowCollector<Float?>,
) : FlowCollector<T> {
    override suspend fun emit(candles: T) {
        medianCollector.emit(median((candles as List<UtilizationCandle>).map(UtilizationCandle::median)))
    }
}
