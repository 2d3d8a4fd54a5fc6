/*
 * Turns each emitted contact list into a map from contact ID to position. Every upstream list
 * produces exactly one downstream map, and the collector keeps no state besides the downstream
 * target.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that maps the emitted contact list to a `Map<String, GeoPosition>` keyed by
 * contact ID, forwarding it to the downstream [collector]. Contacts without a position are omitted.
 */
internal class EnvironmentPanelMapCollector(private val collector: FlowCollector<Map<String, GeoPosition>>) : FlowCollector<List<Contact>> {
  override suspend fun emit(value: List<Contact>) {
    // When two contacts share an ID, toMap keeps the position of the later one in the list.
    collector.emit(value.mapNotNull { c -> c.position?.let { c.id to it } }.toMap())
  }
}
