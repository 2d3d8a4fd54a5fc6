/*
 * Maps each presence list to the network id of its first element.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailFirstNetworkIdCollector(
  private val downstream: FlowCollector<String?>,
) : FlowCollector<List<ContactNetworkPresence>> {
  /**
   * Only the first entry counts, and any later entries are ignored. An empty list emits null.
   */
  override suspend fun emit(value: List<ContactNetworkPresence>) = downstream.emit(value.firstOrNull()?.networkId)
}
