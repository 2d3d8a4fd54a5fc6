/*
 * Converts each emitted list of timestamped paths into one corpus and forwards it downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.buildMeshCorePathCorpus

import kotlinx.coroutines.flow.FlowCollector

class ContactDetailPathCorpusCollector(
  private val downstream: FlowCollector<MeshCorePathCorpus>,
) : FlowCollector<List<TimestampedPath>> {
  /**
   * Only each path's hops go to buildMeshCorePathCorpus, and the timestamps are dropped. An empty
   * list is still passed on, so every upstream emission produces one downstream emission.
   */
  override suspend fun emit(value: List<TimestampedPath>) = downstream.emit(buildMeshCorePathCorpus(value.map(TimestampedPath::hops)))
}
