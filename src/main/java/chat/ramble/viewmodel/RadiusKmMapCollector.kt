/*
 * Converts each optional text value into an optional integer, with one downstream emission per
 * upstream value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that parses the emitted [String] as an [Int] and forwards it to the downstream
 * [collector], or emits `null` when the string is null or not a valid integer.
 */
internal class RadiusKmMapCollector(private val collector: FlowCollector<Int?>) : FlowCollector<String?> {
  override suspend fun emit(value: String?) {
    // For example, "25" gives 25, while "5.5", blank text or out-of-range digits give null.
    collector.emit(value?.toIntOrNull())
  }
}
