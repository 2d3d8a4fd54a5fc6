/*
 * Forwards a tapped channel token unchanged to the view model's onChannelTokenTapped.
 */
package chat.ramble.android.ui.screen

import chat.ramble.viewmodel.ChatViewModel

internal class ChannelTokenHandler(
    private val vm: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(
        token: String,
    ) = vm.onChannelTokenTapped(token)
}
