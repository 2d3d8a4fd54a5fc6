/*
 * Exposes hop distribution buckets computed from the metrics sample flow. The buckets are rebuilt
 * only when the source emits, not when time passes between emissions.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.HopSample
import chat.ramble.domain.model.HopDistributionBucket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailHopDistributionFlow(private val upstream: Flow<List<HopSample>>) : Flow<List<HopDistributionBucket>> {
    override suspend fun collect(collector: FlowCollector<List<HopDistributionBucket>>) = upstream.collect(ContactDetailHopDistributionCollector<Any?>(collector))
}
