/*
 * Collector behind ProjectFlow that applies the projection to each editor state.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ProjectCollector<T>(
    private val downstream: FlowCollector<T>,
    private val project: (ChannelEditorViewModel.Editor) -> T,
) : FlowCollector<ChannelEditorViewModel.Editor> {
    override suspend fun emit(value: ChannelEditorViewModel.Editor) {
        // An exception thrown by project propagates to whoever is collecting.
        downstream.emit(project(value))
    }
}
