/*
 * Decides whether the messaging path's network slot is usable, based on one slot lookup by network
 * id.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

/**
 * Maps the selected message path context to the connected state of the slot whose
 * node id matches the context's second element: connected and not syncing.
 * False when there is no context or no matching slot.
 */
private fun ContactDetailViewModel.Companion.isSlotConnected(
    messagingPathContext: Pair<String, String>?,
    slots: List<ConnectionSlot>,
): Boolean {
    val networkId = messagingPathContext?.second ?: return false
    // When several slots share the node id, the first one decides.
    val slot = slots.firstOrNull { it.node?.id == networkId } ?: return false
    // A syncing slot counts as not connected, even while its link is up.
    return slot.isConnected && !slot.isSyncing
}
