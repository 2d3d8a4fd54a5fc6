/*
 * Re-emits each metrics sample list as a new list sorted with DeviceMetricsHistoryComparator.
 * Because sortedWith is stable, samples that compare equal keep their original order.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeviceMetricsSample
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailSortedMetricsCollector<T>(private val downstream: FlowCollector<List<DeviceMetricsSample>>) : FlowCollector<List<DeviceMetricsSample>> {
    override suspend fun emit(value: List<DeviceMetricsSample>): Unit = downstream.emit(value.sortedWith(DeviceMetricsTimestampComparator<Any?>()))
}
