/*
 * Models the Channel Editor for one network as read-only state flows. Row holds what one editor
 * line shows, including whether its channel is on the active node, its slot and whether its switch
 * can be toggled. Structural groups the assignments, nodes, slots and network that rows come from,
 * and Editor pairs the rows with connection context and capacity. RowEdit carries an edited name
 * and key, matched to a row by rowId.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs the network Channel Editor: exposes the editor rows for one network.
 */
class ChannelEditorViewModel : BaseViewModel() {

    /**
     * Published as a StateFlow, so collectors always read the latest full list.
     */
    val rows: StateFlow<List<Row>>

    /**
     * Null when there is no network, as in Editor.EMPTY.
     */
    private val network: StateFlow<Network?>

    private val capacity: StateFlow<Capacity>

    /** One editor row. */
    data class Row(
        val rowId: String,
        val conversationId: String?,
        val channelId: String?,
        val category: ChannelCategory,
        val name: String,
        val keyText: String,
        /** Where this channel lives on the active node right now. */
        val isOnActiveNode: Boolean,
        val slotIndex: Int?,
        val switchEnabled: Boolean,
        val switchDisabledReason: String?,
        val isPrimarySlot: Boolean,
        /** Viewing the public network: name and key stay read-only. */
        val isNetworkPublic: Boolean,
        val isDraft: Boolean,
        /** Per-chat notification level; [ChannelNotificationLevel.ALL] unless given. */
        val notificationLevel: ChannelNotificationLevel = ChannelNotificationLevel.ALL,
    ) {
        // Derived on every read, so it always follows isNetworkPublic and cannot drift from it.
        val isFieldsEditable: Boolean get() = !isNetworkPublic
    }

    /** Assignments, nodes, slots and network the rows are built from. */
    private data class Structural(
        val assignments: List<ChannelAssignment>,
        val nodes: List<Node>,
        val slots: List<ConnectionSlot>,
        val network: Network?,
        val watching: Set<String> = emptySet(),
    )

    /** Editor model: connection context + rows. */
    private data class Editor(
        val network: Network?,
        val targetNode: Node?,
        val isConnected: Boolean,
        val capacity: Capacity,
        val rows: List<Row>,
        val watching: Boolean = false,
    ) {
        /**
         * EMPTY is a shared value that is not connected and has no network, node or rows.
         */
        companion object {
            /** Editor with no network, node or rows. */
            val EMPTY =
                Editor(
                    network = null,
                    targetNode = null,
                    isConnected = false,
                    capacity = NO_NODE_CAPACITY,
                    rows = emptyList(),
                )
        }
    }

    /** Edited name and key text for a row. */
    data class RowEdit(val rowId: String, val name: String, val keyText: String)

    companion object {
        /**
         * Zero capacity with a user-facing reason, used for the no-node case, including by
         * Editor.EMPTY.
         */
        private val NO_NODE_CAPACITY = Capacity(0, null, false, "No connected node on this network.")
    }
}
