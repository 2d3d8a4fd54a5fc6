/*
 * Wraps a metrics history flow so every list that reaches the collector is sorted. Sorting runs on
 * each emission, so every update sorts the whole list again.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeviceMetricsSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailSortedMetricsFlow(private val upstream: Flow<List<DeviceMetricsSample>>) : Flow<List<DeviceMetricsSample>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceMetricsSample>>) = upstream.collect(ContactDetailSortedMetricsCollector<Any?>(collector))
}
