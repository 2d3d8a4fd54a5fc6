package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.buildMeshCorePathCorpus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a downstream corpus collector so that it can receive lists of path-list pairs. Each
 * emission is turned into a newly built corpus.
 */
internal class MeshCoreCorpusCollector(
    private val collector: FlowCollector<MeshCorePathCorpus>,
) : FlowCollector<List<Pair<List<TimestampedPath>, List<TimestampedPath>>>> {
    override suspend fun emit(allCorpora: List<Pair<List<TimestampedPath>, List<TimestampedPath>>>) {
        // The first list of every pair is dropped. Only the second lists feed the corpus builder.
        collector.emit(buildMeshCorePathCorpus(allCorpora.map { it.second }))
    }
}
