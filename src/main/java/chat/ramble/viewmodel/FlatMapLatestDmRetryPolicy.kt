/*
 * Forwards to the collector either the given node value or a retry setting observed from the
 * repository.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Without a stored value, falls back to the MeshCore retry setting stored for the pair's second key.
internal suspend fun FlowCollector<String?>.flatMapLatestDmRetryPolicy(
    appStateRepository: AppStateRepository,
    pair: Pair<String?, Pair<String, String>?>,
) {
    val (node, conv) = pair
    emitAll(
        if (node == null && conv != null) {
            appStateRepository.observe(AppStateKeys.meshCoreRetries(conv.second))
        } else {
            // Reached when node is non-null or both are null, so that one value is emitted once.
            flowOf(node)
        },
    )
}
