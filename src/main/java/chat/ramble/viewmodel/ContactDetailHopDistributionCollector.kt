/*
 * Turns each list of device metrics samples into hop distribution buckets with
 * buildHopDistribution. The current time is read fresh for every emission and passed along with
 * that list of samples.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.HopSample
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.buildHopDistribution
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailHopDistributionCollector<T>(private val downstream: FlowCollector<List<HopDistributionBucket>>) : FlowCollector<List<HopSample>> {
    override suspend fun emit(value: List<HopSample>): Unit = downstream.emit(buildHopDistribution(value, currentTimeMs()))
}
