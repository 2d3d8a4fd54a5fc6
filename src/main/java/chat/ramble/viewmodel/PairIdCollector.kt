/*
 * Sits between upstream pairs and a downstream String? collector, doing one suspending id lookup
 * per pair.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per emitted pair, call the repository helper once and forward the
 * single result. No caching by pair.
 */
internal class PairIdCollector(
    private val collector: FlowCollector<String?>,
    private val model: ContactDetailViewModel,
) : FlowCollector<Pair<String, NodeProtocol?>?> {
    override suspend fun emit(value: Pair<String, NodeProtocol?>?) {
        // A null pair emits null without touching the repository, and the next pair waits until
        // this emit returns.
        collector.emit(
            value?.let { (hex, protocol) ->
                protocol ?: return@let null
                model.contactRepository.findIdByHex(hex, protocol)
            },
        )
    }
}
