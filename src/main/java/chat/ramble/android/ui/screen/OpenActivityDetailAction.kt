/*
 * Navigates to activity detail using item's id; item must be a ChatItem.InboundDirectedActivity,
 * or the cast throws.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.ChatItem

internal class OpenActivityDetailAction(
    private val onNavigateToActivityDetail: (String) -> Unit,
    private val item: ChatItem,
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToActivityDetail((item as ChatItem.InboundDirectedActivity).id)
    }
}
