/*
 * Opens the short-name forwarding hint on the view model, then navigates to that node's settings
 * with the "shortNameForwarding" key.
 */
package chat.ramble.android.ui.screen

import chat.ramble.viewmodel.ChatViewModel

internal class ShortNameForwardingAction(
    private val vm: ChatViewModel,
    private val onNavigateToNodeSettings: (String, String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // With no hint node id set, nothing happens. The id is read before the hint is opened, so
        // navigation uses the value held at that point.
        val shortNameHintNodeId = vm.shortNameHintNodeId ?: return
        vm.openShortNameForwardingHint()
        onNavigateToNodeSettings(shortNameHintNodeId, "shortNameForwarding")
    }
}
