/*
 * Collector behind ChannelEditorNetworkFlow that picks the editor's network out of each list.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelEditorNetworkCollector(
    private val downstream: FlowCollector<Network?>,
    private val editor: ChannelEditorViewModel,
) : FlowCollector<List<Network>> {
    override suspend fun emit(value: List<Network>) {
        // Takes the first match, so later entries with the same id are ignored; no match emits
        // null.
        downstream.emit(value.firstOrNull { it.id == editor.networkId })
    }
}
