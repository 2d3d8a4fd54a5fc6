/*
 * Pairs a nullable string source with RadiusKmMapCollector, so every collection re-collects the
 * source and emits the parsed values.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold [Flow] that transforms a raw `String` source into an `Int` by applying [String.toIntOrNull]. */
private class RadiusKmMapFlow(
  private val source: Flow<String?>,
) : Flow<Int?> {
  override suspend fun collect(collector: FlowCollector<Int?>) {
    source.collect(RadiusKmMapCollector(collector))
  }
}
