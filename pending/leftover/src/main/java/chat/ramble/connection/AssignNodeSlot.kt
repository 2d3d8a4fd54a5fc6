/*
 * Sets the slot index on the current node's slot only when slotForNode finds that slot.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node

/**
 * Assign a slot index for the current node's slot. Nothing happens if the
 * node has no slot.
 */
private fun NodeManager.assignNodeSlot(
    currentNode: () -> Node,
    slotIndex: Int?,
) {
    slotForNode(currentNode().id) ?: return
    // currentNode is called again here, so this uses whatever node it returns now.
    updateSlot(currentNode().id) { it.copy(slotIndex = slotIndex) }
}
