/*
 * Filters each emitted activity list down to its outgoing records and forwards the result.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailOutgoingRecordsCollector(
  private val downstream: FlowCollector<List<ActivityRecord>>,
) : FlowCollector<List<ActivityRecord>> {
  /**
   * The records keep their order, and an empty list is still emitted when none are outgoing.
   */
  override suspend fun emit(value: List<ActivityRecord>) = downstream.emit(value.filter(ActivityRecord::isOutgoing))
}
