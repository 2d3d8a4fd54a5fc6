/*
 * Turns each upstream set into a boolean that says whether it contains the given node id.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class CacheWhileDisconnectedContainsCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val nodeId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T, ) {
        downstream.emit((value as Set<*>).contains(nodeId))
    }
}
