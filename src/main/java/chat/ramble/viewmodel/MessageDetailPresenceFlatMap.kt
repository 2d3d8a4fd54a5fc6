/*
 * Chooses a presence flow from the upstream node and relays its emissions to the collector. The
 * network-scoped query is used only when the node has a network id.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Emits presence for the node's network, falling back to the freshest presence per contact. */
class MessageDetailPresenceFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // A null node also takes the freshest-presence fallback, never an empty result.
        val node = value as Node?
        val flow = node?.network?.id?.let { viewModel.contactRepository.observePresenceByContactIdForNetwork(it) }
            ?: viewModel.contactRepository.observeFreshestPresenceByContactId()
        collector.emitAll(flow)
    }
}
