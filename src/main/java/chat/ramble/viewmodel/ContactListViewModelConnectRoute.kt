/*
 * Handles a connect prompt: for DM prompts it stores the candidate route first, then it always
 * connects to the candidate node.
 */
package chat.ramble.viewmodel

internal suspend fun ContactListViewModel.connectRouteWork(prompt: ConnectPrompt) {
    // Remember the DM's route before connecting to the candidate node.
    if (prompt.purpose == ContactRoutePurpose.DM) {
        contactRepository.rememberDmRoute(
            prompt.contactId,
            prompt.candidate.networkId,
            prompt.candidate.nodeId,
        )
    }
    nodeManager.connect(prompt.candidate.nodeId)
}
