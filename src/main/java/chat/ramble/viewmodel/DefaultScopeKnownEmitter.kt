/*
 * Picks one Boolean source from an optional node id and forwards every value it yields into the
 * given collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits the MeshCore default-scope-known state of the node with the given id, or false
 * when there is no id, no connected protocol or no MeshCore protocol.
 */
internal suspend fun ChatViewModel.emitDefaultScopeKnown(
    collector: FlowCollector<Boolean>,
    value: String?,
) {
    val flow: Flow<Boolean> = if (value == null) {
        kotlinx.coroutines.flow.flowOf(false)
    } else {
        val protocol = nodeManager.getProtocol(value)
        // A missing protocol and a protocol with a null meshcore part both fall back to a single
        // false.
        protocol?.meshcore?.defaultScopeKnown ?: kotlinx.coroutines.flow.flowOf(false)
    }
    // emitAll suspends for as long as the chosen flow keeps emitting.
    collector.emitAll(flow)
}
