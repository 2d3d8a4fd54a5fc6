/*
 * Turns a pair whose second value is a node id into a flow of that node's MeshCore path hash mode,
 * falling back to a single null.
 */
package chat.ramble.viewmodel

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Observes the MeshCore path hash mode of the node whose id is the
 * pair's second value. Emits a single null when there is no pair, no
 * node id, no connected protocol for it, or the protocol is not MeshCore.
 */
internal class ObservePathHashModeFlow(
    private val vm: ContactDetailViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Int?>,
        pair: Pair<*, String?>?,
    ) {
        // Each ?. step falls through to flowOf(null). A null id, no protocol from nodeManager, no
        // meshcore part or a null pathHashMode all end the same way, and the pair's first value is
        // never read.
        val flow =
            pair
                ?.second
                ?.let { vm.nodeManager.getProtocol(it) }
                ?.meshcore
                ?.pathHashMode
                ?: flowOf(null)
        // Suspends here while the chosen flow keeps emitting.
        collector.emitAll(flow)
    }
}
