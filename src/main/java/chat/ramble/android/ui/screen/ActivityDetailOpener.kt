/*
 * Opens activity detail for the captured item, which must be a ChatItem.OutboundActivity, by
 * passing its id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.ChatItem

internal class ActivityDetailOpener(
    private val onNavigateToActivityDetail: (String) -> Unit,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        val activity = item as ChatItem.OutboundActivity

        onNavigateToActivityDetail(activity.id)
    }
}
