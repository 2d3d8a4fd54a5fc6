/*
 * Exposes a channel-slot flow as assignment node ids. Each collect re-collects the upstream flow
 * through a new AssignmentNodeIdCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ChannelSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AssignmentNodeIdFlow(
    private val flow: Flow<ChannelSlot?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(AssignmentNodeIdCollector(collector))
    }
}
