/*
 * Keeps only the outbound observations from each emitted list and forwards their paths.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.StoredPathObservation

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailOutboundPathsCollector(
  private val downstream: FlowCollector<List<TimestampedPath>>,
) : FlowCollector<List<StoredPathObservation>> {
  /**
   * This is the same as the inbound collector except for the direction test. The upstream order is
   * kept, and an empty list is emitted when no observation is outbound.
   */
  override suspend fun emit(value: List<StoredPathObservation>) = downstream.emit(value.filter { observation -> observation.direction == PathDirection.OUTBOUND }.map(StoredPathObservation::path))
}
