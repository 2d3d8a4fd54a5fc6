/*
 * Wraps a metrics history flow so every list that reaches the collector is sorted. Sorting runs on
 * each emission, so every update sorts the whole list again.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeviceMetricsSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailMap6(private val f: Flow<List<DeviceMetricsSample>>) : Flow<List<DeviceMetricsSample>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceMetricsSample>>) = f.collect(ContactDetailMap6Collector<Any?>(collector))
}
