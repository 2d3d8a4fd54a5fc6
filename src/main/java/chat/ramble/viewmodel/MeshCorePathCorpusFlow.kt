/*
 * Turns a flow of stored paths into a flow of corpora by collecting the source through a
 * MeshCorePathCorpusCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapts a stored-paths source to a [MeshCorePathCorpus], rebuilt on each emission. */
private class MeshCorePathCorpusFlow(
    private val source: Flow<List<TimestampedPath>>,
) : Flow<MeshCorePathCorpus> {
    override suspend fun collect(collector: FlowCollector<MeshCorePathCorpus>) {
        // Each collect starts a new source collection and rebuilds every corpus.
        source.collect(MeshCorePathCorpusCollector(collector))
    }
}
