/*
 * Callback that takes a message and passes it unchanged to the view model's openLinkedMessage.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Message
import chat.ramble.viewmodel.ChatViewModel

internal class OpenLinkedMessageAction(
    private val vm: ChatViewModel,
) : Function1<Message, Unit> {
    override fun invoke(target: Message) {
        vm.openLinkedMessage(target)
    }
}
