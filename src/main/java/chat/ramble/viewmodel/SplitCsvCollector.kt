/*
 * Splits each incoming string on commas into trimmed tokens and forwards the resulting list.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class SplitCsvCollector(
    private val collector: FlowCollector<List<String>?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null stays null, " a, ,b" emits [a, b], and an empty string emits an empty list.
        collector.emit(value?.split(',')?.map(String::trim)?.filter { it.isNotEmpty() })
    }
}
