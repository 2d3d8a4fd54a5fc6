/*
 * Emits whether each number, converted with toInt, is at least 12. For example, a Double of 11.9
 * truncates to 11 and gives false.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanThresholdCollector(
    private val collector: FlowCollector<Boolean>
): FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        collector.emit(value.toInt() >= 12)
    }
}
