/*
 * Builds traceroute chat items from each emitted pair of paths and protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.tracerouteChatItems
import chat.ramble.util.currentTimeMs

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailTraceroutesCollector(
  private val downstream: FlowCollector<List<ChatItem.Traceroute>>,
) : FlowCollector<Pair<List<ActivityRecord>, NodeProtocol?>> {
  /**
   * currentTimeMs is read again on every emission, so identical input emitted at different moments
   * can produce different items. The passage of time alone never triggers a new emission. The
   * fixed 90_000L is passed as the fourth argument.
   */
  override suspend fun emit(value: Pair<List<ActivityRecord>, NodeProtocol?>) = downstream.emit(tracerouteChatItems(
      value.first,
      value.second,
      currentTimeMs(),
      90_000L,
    ))
}
