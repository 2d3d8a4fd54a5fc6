/*
 * Exposes a channel-slot flow as APRS path strings. Each collect runs the upstream flow through a
 * fresh AprsPathStringCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ChannelSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AprsPathStringFlow(
    private val flow: Flow<ChannelSlot?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(AprsPathStringCollector(collector))
    }
}
