/*
 * Converts a flow of paths paired with a node protocol into traceroute chat items. The pair is
 * unpacked and handed to tracerouteChatItems by the collector class.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.ActivityRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailTraceroutesFlow(
  private val upstream: Flow<Pair<List<ActivityRecord>, NodeProtocol?>>,
) : Flow<List<ChatItem.Traceroute>> {
  override suspend fun collect(collector: FlowCollector<List<ChatItem.Traceroute>>) {
    // Each collect call collects upstream once, wrapping the caller's collector.
    upstream.collect(ContactDetailTraceroutesCollector(collector))
  }
}
