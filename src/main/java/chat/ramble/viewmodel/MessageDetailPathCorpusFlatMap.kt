/*
 * Builds the path-corpus flow for an upstream node and relays it to the collector, suspending
 * until that flow ends. Only MeshCore nodes with a network id query the message repository. Every
 * other case emits the empty corpus once and completes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.buildMeshCorePathCorpus
import kotlinx.coroutines.flow.map
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the MeshCore path corpus of the node's network; other protocols get the empty corpus. */
class MessageDetailPathCorpusFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val node = value as Node?
        val networkId = node?.network?.id
        // Both checks are required, because a MeshCore node without a network id has nothing to
        // query.
        val flow: Flow<Any?> = if (node?.protocol == NodeProtocol.MESHCORE && networkId != null) {
            val paths: Flow<List<TimestampedPath>> =
                viewModel.messageRepository.observeMeshCorePathsForNetwork(networkId, MessageDetailViewModel.PATH_CORPUS_LIMIT)
            // The repository's path flow goes to this wrapper, and the wrapper's emissions are
            // what reach the collector.
            paths.map { list -> buildMeshCorePathCorpus(list.map { it.hops }) }
        } else {
            flowOf(MeshCorePathCorpus.EMPTY)
        }
        collector.emitAll(flow)
    }
}
