/*
 * Maps each string to a Boolean for downstream: exactly "1" gives true, anything else false.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AprsChannelCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(value == "1")
    }
}
