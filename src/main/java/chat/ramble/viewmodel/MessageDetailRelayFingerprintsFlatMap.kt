/*
 * Picks the relay fingerprint flow for an upstream node and relays it to the collector, suspending
 * until that flow completes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the relay byte fingerprints seen by the node on its network, or an empty map. */
class MessageDetailRelayFingerprintsFlatMap(
    private val viewModel: MessageDetailViewModel,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val node = value as Node?
        val flow = node?.network?.id?.let { viewModel.contactRepository.observeRelayByteFingerprints(it, node.id) }
            ?: flowOf(emptyMap())
        collector.emitAll(flow)
    }
}
