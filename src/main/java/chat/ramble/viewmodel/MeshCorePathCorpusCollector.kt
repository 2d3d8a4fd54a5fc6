/*
 * Builds a MeshCorePathCorpus from every stored-paths list that a source emits, and forwards each
 * new corpus to the downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.buildMeshCorePathCorpus
import kotlinx.coroutines.flow.FlowCollector

/** Collector half of [MeshCorePathCorpusFlow]; builds the corpus once per stored-paths emission. */
internal class MeshCorePathCorpusCollector(
    private val collector: FlowCollector<MeshCorePathCorpus>,
) : FlowCollector<List<TimestampedPath>> {
    override suspend fun emit(value: List<TimestampedPath>) {
        // Only the hops of each path go into the corpus, and the timestamps are dropped.
        collector.emit(buildMeshCorePathCorpus(value.map { it.hops }))
    }
}
