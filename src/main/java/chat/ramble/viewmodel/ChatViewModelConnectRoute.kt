/*
 * Acts on a chosen connect prompt: for the DM purpose it first stores the candidate's network and
 * node as the contact's route, then connects to that node; once the node is connected and synced,
 * the contact action that waited for it goes out.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.first

internal class ChatViewModelConnectRoute(
    private val prompt: ConnectPrompt,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        val p = prompt
        if (p.purpose == ContactRoutePurpose.DM) {
            viewModel.contactRepository.rememberDmRoute(
                p.contactId,
                p.candidate.networkId,
                p.candidate.nodeId,
            )
        }
        viewModel.nodeManager.connect(p.candidate.nodeId)
        viewModel.nodeManager.slots.first { slots -> slots.any { it.node?.id == p.candidate.nodeId && it.isConnected && !it.isSyncing } }
        viewModel.confirmContactRoute(p.candidate.networkId, p.candidate.nodeId)
    }
}
