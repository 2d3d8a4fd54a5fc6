/*
 * Forwards every emission of the network repository's stream for the given protocol, including a
 * null protocol, to the receiving collector unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Bridges the protocol flow into a network repository flow.
 */
@Suppress("UNCHECKED_CAST")
private class ProtocolNetworkFlatMap(private val model: NodeSettingsViewModel) {
    suspend fun FlowCollector<List<Network>>.invoke(protocol: NodeProtocol) {
        emitAll(model.networkRepository.observeForProtocol(protocol))
    }
}
