/*
 * Turns a flow of timestamped path lists into a flow of path corpora. The companion collector
 * class converts each list as it arrives.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPathCorpusFlow(
  private val upstream: Flow<List<TimestampedPath>>,
) : Flow<MeshCorePathCorpus> {
  override suspend fun collect(collector: FlowCollector<MeshCorePathCorpus>) {
    // Each collect call subscribes to upstream once through a fresh wrapper, and nothing is shared
    // between calls.
    upstream.collect(ContactDetailPathCorpusCollector(collector))
  }
}
