/*
 * Toggles the captured message id in the expanded set, adding it when absent and removing it when
 * present.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Message

internal class ReactionExpandToggle(
    private val msg: Message,
    private val expandedMessageIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // An outgoing message with no reactions and no relays has nothing to expand, so the tap is
        // ignored. Incoming messages always toggle.
        val cannotExpand = msg.isOutgoing && msg.reactions.isEmpty() && msg.relays.isEmpty()

        if (!cannotExpand) {
            // A new set is assigned instead of being changed in place, so the state change is seen
            // by observers.
            expandedMessageIds.value = if (msg.id in expandedMessageIds.value) {
                expandedMessageIds.value - msg.id
            } else {
                expandedMessageIds.value + msg.id
            }
        }
    }
}
