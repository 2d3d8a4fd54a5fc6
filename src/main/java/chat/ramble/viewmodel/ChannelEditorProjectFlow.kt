/*
 * Cold flow that turns each editor state into a projected value, one output per input with no
 * deduplication.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each editor state through the given projection.
internal class ProjectFlow<T>(
    private val editor: Flow<ChannelEditorViewModel.Editor>,
    private val project: (ChannelEditorViewModel.Editor) -> T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Each collect subscribes to editor afresh.
        editor.collect(ProjectCollector(collector, project))
    }
}
