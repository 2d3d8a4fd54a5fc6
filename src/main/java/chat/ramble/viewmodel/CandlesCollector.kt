/*
 * Rebuilds candles from scratch for every emitted readings list and forwards them; each value must
 * be a List of RelaySignalReading.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UtilizationReport
import chat.ramble.domain.model.UtilizationCandle
import kotlinx.coroutines.flow.FlowCollector

class CandlesCollector<T>(
    private val candles: FlowCollector<List<UtilizationCandle>>,
) : FlowCollector<T> {
    override suspend fun emit(readings: T) {
        // One-hour candles
        candles.emit(buildUtilizationCandles(readings as List<UtilizationReport>, 3_600_000L))
    }
}
