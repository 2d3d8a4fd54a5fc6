/*
 * Orders environment samples by their millisecond timestamp, oldest first.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.EnvironmentMetricsSample

internal val environmentSampleTimestampOrder = compareBy<EnvironmentMetricsSample> { it.timestampMs }
