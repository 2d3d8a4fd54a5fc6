/*
 * Exposes a channel-slot flow as a flow of meshcore regions. Every collect starts a fresh upstream
 * collection through a new MeshcoreRegionCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ChannelSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MeshcoreRegionFlow(
    private val flow: Flow<ChannelSlot?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(MeshcoreRegionCollector(collector))
    }
}
