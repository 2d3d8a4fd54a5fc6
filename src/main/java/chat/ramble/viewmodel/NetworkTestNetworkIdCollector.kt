/*
 * Replaces each emitted node, null included, with the network id that the model's networkIdOf
 * derives from it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestNetworkIdCollector(
    private val collector: FlowCollector<String?>,
    private val model: NetworkTestViewModel,
) : FlowCollector<Node?> {
    override suspend fun emit(value: Node?) {
        collector.emit(model.networkIdOf(value))
    }
}
