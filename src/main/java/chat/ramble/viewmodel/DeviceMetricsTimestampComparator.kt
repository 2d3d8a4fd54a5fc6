/*
 * Orders device metrics samples by timestamp, in ascending order, so earlier samples come first.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.DeviceMetricsSample

import kotlin.comparisons.compareValues

internal class DeviceMetricsTimestampComparator<T> : Comparator<DeviceMetricsSample> {
    override fun compare(a: DeviceMetricsSample, b: DeviceMetricsSample) =
        compareValues(a.timestampMs, b.timestampMs)
}
