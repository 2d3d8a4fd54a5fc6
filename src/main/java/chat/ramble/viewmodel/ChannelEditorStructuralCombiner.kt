/*
 * Assembles the editor's Structural snapshot, passing every slot through unchanged while deriving
 * the node list from those slots.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node

// Builds the editor's Structural state; the nodes are those of the slots that have one.
internal fun structural(
    assignments: List<ChannelAssignment>,
    slots: List<ConnectionSlot>,
    network: Network?,
    names: Set<String>,
): ChannelEditorViewModel.Structural {
    // Slots holding nodes A, none, B give [A, B], so nodes can be shorter than slots.
    val nodes: List<Node> = slots.mapNotNull { it.node }
    return ChannelEditorViewModel.Structural(assignments, nodes, slots, network, names)
}
