/*
 * Click handler bound to one packet: invoking it passes that packet's id to the navigation
 * callback.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.PacketSummary

internal class OpenPacketAction(
    private val onNavigateToMessageDetail: (String) -> Unit,
    private val packet: PacketSummary,
) : () -> Unit {
    override fun invoke() {
        onNavigateToMessageDetail(packet.id)
    }
}
