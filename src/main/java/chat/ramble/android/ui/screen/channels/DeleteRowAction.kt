/*
 * Binds a delete callback to one row, so calling the instance passes that row to the callback.
 */
package chat.ramble.android.ui.screen.channels

import chat.ramble.viewmodel.ChannelEditorViewModel

internal class DeleteRowAction(
    private val onDelete: (ChannelEditorViewModel.Row) -> Unit,
    private val row: ChannelEditorViewModel.Row,
) {
    operator fun invoke() {
        onDelete(row)
    }
}
