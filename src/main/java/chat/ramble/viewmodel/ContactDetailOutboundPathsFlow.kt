/*
 * Narrows a flow of stored path observations to a flow of the outbound timestamped paths, with the
 * filtering done in its collector class.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.repository.StoredPathObservation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailOutboundPathsFlow(
  private val upstream: Flow<List<StoredPathObservation>>,
) : Flow<List<TimestampedPath>> {
  override suspend fun collect(collector: FlowCollector<List<TimestampedPath>>) {
    // Every collect call wraps the caller's collector anew and collects upstream once.
    upstream.collect(ContactDetailOutboundPathsCollector(collector))
  }
}
