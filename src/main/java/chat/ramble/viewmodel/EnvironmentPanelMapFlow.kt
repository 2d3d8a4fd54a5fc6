/*
 * Connects a contact-list source to EnvironmentPanelMapCollector, so each collection of this flow
 * starts a fresh collection of the source.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold [Flow] that transforms a `List<Contact>` source into a `Map<String, GeoPosition>` keyed by contact ID. */
private class EnvironmentPanelMapFlow(
  private val source: Flow<List<Contact>>,
) : Flow<Map<String, GeoPosition>> {
  override suspend fun collect(collector: FlowCollector<Map<String, GeoPosition>>) {
    // Nothing runs until collect is called, and the source runs in the caller's coroutine.
    source.collect(EnvironmentPanelMapCollector(collector))
  }
}
