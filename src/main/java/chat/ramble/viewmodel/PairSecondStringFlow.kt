/*
 * Maps each upstream pair to its second value, passing emissions through one for one.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: extracts the second element of a (T, String?) pair. */
internal class PairSecondStringFlow(private val upstream: Flow<Pair<*, String?>?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A null pair and a pair whose second value is null both emit null, so collectors cannot
        // tell them apart.
        upstream.collect { pair ->
            collector.emit(pair?.second)
        }
    }
}
