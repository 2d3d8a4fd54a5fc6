/*
 * Derives a candles flow from a readings flow: collecting it collects readings and hands each list
 * to CandlesCollector, which buckets them hourly.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UtilizationReport
import chat.ramble.domain.model.UtilizationCandle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CandlesFlow(
    private val readings: Flow<List<UtilizationReport>>,
) : Flow<List<UtilizationCandle>> {
    override suspend fun collect(candles: FlowCollector<List<UtilizationCandle>>) {
        readings.collect(CandlesCollector(candles))
    }
}
