/*
 * Reduces a flow of presence lists to a flow of one optional network id, taken from each list's
 * first entry.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailFirstNetworkIdFlow(
  private val upstream: Flow<List<ContactNetworkPresence>>,
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    // Each collect call collects upstream once through a new wrapper.
    upstream.collect(ContactDetailFirstNetworkIdCollector(collector))
  }
}
