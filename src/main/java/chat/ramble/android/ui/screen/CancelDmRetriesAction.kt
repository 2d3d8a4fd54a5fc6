/*
 * Asks the view model to cancel the DM retries for the captured message, passing only its id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Message
import chat.ramble.viewmodel.ChatViewModel

internal class CancelDmRetriesAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : () -> Unit {
    override fun invoke() {
        vm.cancelDmRetries(msg.id)
    }
}
