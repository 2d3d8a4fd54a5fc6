/*
 * Turns a flow of path-list pairs into a flow of corpora. Each collect call starts a new
 * collection of the source and sends every source value through a MeshCoreCorpusCollector to the
 * caller.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds a path corpus from the second path list of each collected pair, freshly on every emission.
 */
private class MeshCorePathCorpusFlow(
  private val source: Flow<List<Pair<List<TimestampedPath>, List<TimestampedPath>>>>,
) : Flow<MeshCorePathCorpus> {
  override suspend fun collect(collector: FlowCollector<MeshCorePathCorpus>) {
    source.collect(MeshCoreCorpusCollector(collector))
  }
}
