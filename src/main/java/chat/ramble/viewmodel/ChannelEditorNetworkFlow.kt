/*
 * Turns each list of networks into the one the editor is working on, or null, via
 * ChannelEditorNetworkCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelEditorNetworkFlow(
    private val networks: Flow<List<Network>>,
    private val editor: ChannelEditorViewModel,
) : Flow<Network?> {
    override suspend fun collect(collector: FlowCollector<Network?>) {
        networks.collect(ChannelEditorNetworkCollector(collector, editor))
    }
}
