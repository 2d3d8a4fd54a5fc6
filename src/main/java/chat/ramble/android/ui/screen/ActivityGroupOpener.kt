/*
 * Records a use of the activity hint, then selects the captured item as the open activity group.
 * The item must be a ChatItem.ActivityGroup.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.HintTarget
import chat.ramble.domain.preferences.AffordanceHints

internal class ActivityGroupOpener(
    private val hints: AffordanceHints,
    private val item: ChatItem,
    private val selectedActivityGroup: MutableState<ChatItem.ActivityGroup?>,
) : () -> Unit {
    override fun invoke() {
        // The use is recorded before the cast, so it is counted even if the cast throws.
        hints.recordUse(HintTarget.ACTIVITY)
        selectedActivityGroup.value = item as ChatItem.ActivityGroup
    }
}
