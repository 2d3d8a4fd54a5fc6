/*
 * Keeps only the inbound observations from each emitted list and forwards their paths.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.StoredPathObservation

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailInboundPathsCollector(
  private val downstream: FlowCollector<List<TimestampedPath>>,
) : FlowCollector<List<StoredPathObservation>> {
  /**
   * The filter keeps the upstream order, and map then takes each observation's path. If nothing is
   * inbound, an empty list is still emitted, so downstream sees one emission per upstream list.
   */
  override suspend fun emit(value: List<StoredPathObservation>) = downstream.emit(value.filter { observation -> observation.direction == PathDirection.INBOUND }.map(StoredPathObservation::path))
}
