/*
 * Resolves the own position for an upstream node and relays it to the collector. The contact id
 * lookup runs once per invocation, so which branch is taken is fixed until the next node arrives.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.map
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.SelfPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the own position: the node's fixed position, or the one of the node's own contact
 * when it is known. Nodes without a hex id yield null.
 */
class MessageDetailSelfPositionFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val node = value as Node?
        val flow: Flow<Any?> = if (node == null || node.hexId.isEmpty()) {
            flowOf(null)
        } else {
            // The fixed position is computed first because it serves both as the direct result and
            // as the value handed along with the contact flow.
            val position = SelfPosition.fromFixed(node.fixedLatitudeE7, node.fixedLongitudeE7)
            val contactId = viewModel.contactRepository.findIdByHex(node.hexId, node.protocol)
            if (contactId == null) {
                flowOf(position)
            } else {
                val contact = viewModel.contactRepository.observeById(contactId)
                // The contact flow and the fixed position both go to this wrapper, and its
                // emissions are what the collector receives.
                contact.map { c -> c?.position?.let { SelfPosition(it, c.positionUpdatedMs) } ?: position }
            }
        }
        collector.emitAll(flow)
    }
}
