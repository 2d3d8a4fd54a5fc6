/*
 * Wraps the order flow so that each collection runs its strings through ChannelEditorOrderCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each stored channel order string into a list. */
internal class ChannelEditorOrderFlow(
    private val order: Flow<String>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Decoding happens on every emission, not once per flow.
        order.collect(ChannelEditorOrderCollector(collector))
    }
}
