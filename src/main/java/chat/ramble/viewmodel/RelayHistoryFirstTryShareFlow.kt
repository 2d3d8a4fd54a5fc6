/*
 * Turns a delivery-bucket list flow into a first-try delivery ratio flow; each collection feeds
 * upstream lists into a new RelayHistoryFirstTryShareCollector wrapping the caller's collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeliveryBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * First-try delivery: the fraction of attempted messages (first-try, retried and failed) that
 * succeeded on the first try. null when no attempt succeeded.
 */
class RelayHistoryFirstTryShareFlow(
    private val upstream: Flow<List<DeliveryBucket>>
) : Flow<Float?> {
    /**
     * Upstream completion or failure ends this collection too.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(RelayHistoryFirstTryShareCollector(collector))
    }
}
